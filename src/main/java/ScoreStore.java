import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best local scores, highest first, and the registration ("name::email::country::"),
 * kept together in the first record of the "TaxiRace" record store.
 */
final class ScoreStore {
	TaxiRace midlet;
	int[] topScores = new int[5];
	String userRecord = "";

	ScoreStore(TaxiRace midlet) {
		this.midlet = midlet;
		// A missing or unreadable store leaves five zero scores and no registration.
		try {
			RecordStore store = RecordStore.openRecordStore("TaxiRace", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 5; i++) {
					topScores[i] = in.readInt();
				}
				userRecord = in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception error) {
		}
	}

	/**
	 * Enters the finished run's score in its place when it beats one of the five, then writes the
	 * scores and the registration.
	 */
	final void save() {
		int score = midlet.gameCanvas.score;
		for (int i = 0; i < 5; i++) {
			if (score > topScores[i]) {
				for (int j = 4; j > i; j--) {
					topScores[j] = topScores[j - 1];
				}
				topScores[i] = score;
				break;
			}
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 5; i++) {
				out.writeInt(topScores[i]);
			}
			out.writeUTF(userRecord);
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("TaxiRace", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception error) {
		}
	}
}
