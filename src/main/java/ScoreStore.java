/*
 * Keeps data in two MIDP record stores. One holds text records parsed as an integer state; the
 * other holds one 4-byte big-endian int score per level, with level n in record n+1. Every method
 * catches and drops its exceptions, so if a store failed to open, each later call on it ends in
 * that catch. Score records must first be created by resetScores, since setScore overwrites an
 * existing record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {

    private int score;
    private int savedState;
    private RecordStore scoreStore = null;
    private RecordStore stateStore = null;

    public ScoreStore() {
        try {
            this.stateStore = RecordStore
                    .openRecordStore("Toweroghanoi", true);
        } catch (Exception e) {
        }
        try {
            this.scoreStore = RecordStore.openRecordStore("Score", true);
        } catch (Exception e) {
        }
    }

    public final synchronized void saveState(String str) {
        byte[] data = str.getBytes();
        try {
            // Each call appends a record, so loadState, which parses every record in order,
            // returns the latest one.
            this.stateStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public final int loadState() {
        try {
            byte[] data = new byte[5];
            for (int i = 1; i <= this.stateStore.getNumRecords(); i++) {
                // The buffer starts at 5 bytes and grows to fit a larger record. Text that is not
                // an integer throws and ends the loop, leaving savedState at the last value
                // parsed.
                if (this.stateStore.getRecordSize(i) > data.length) {
                    data = new byte[this.stateStore.getRecordSize(i)];
                }
                int length = this.stateStore.getRecord(i, data, 0);
                this.savedState = Integer.parseInt(new String(data,
                        0, length));
            }
        } catch (Exception e) {
        }
        return this.savedState;
    }

    public final void resetScores() {
        int[] scores = new int[5];
        for (int i = 0; i < scores.length; i++)
            scores[i] = 0;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(
                    byteStream);
            for (int j = 0; j < scores.length; j++) {
                dataStream.writeInt(scores[j]);
                dataStream.flush();
                byte[] data = byteStream.toByteArray();
                // Appends one zero record per level without overwriting, so an empty store gets
                // records 1 to 5 for levels 0 to 4; a second call would add records 6 to 10.
                this.scoreStore.addRecord(data, 0,
                        data.length);
                byteStream.reset();
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
    }

    public final int getScore(int id) {
        try {
            byte[] data = new byte[50];

            ByteArrayInputStream byteStream = new ByteArrayInputStream(
                    data);

            DataInputStream dataStream = new DataInputStream(
                    byteStream);

            // Record ids start at 1, hence id + 1. If the read fails, the score field keeps its
            // last value and that is returned. readInt takes the first four bytes, so 12 comes
            // back from 00 00 00 0C.
            scoreStore.getRecord(id + 1, data, 0);

            score = dataStream.readInt();

            byteStream.reset();
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        return score;
    }

    public final void setScore(int score, int id) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(
                    byteStream);
            dataStream.writeInt(score);
            dataStream.flush();
            byte[] data = byteStream.toByteArray();
            // Replaces the level's existing record with four bytes.
            scoreStore.setRecord(id + 1, data, 0,
                    data.length);
            byteStream.reset();
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
    }
}
