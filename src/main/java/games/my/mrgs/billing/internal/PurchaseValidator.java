/*
 * Remembers completed transactions per user and answers whether a given transaction is still
 * inside its validity window. Records live in an in-memory set that is written as an encoded
 * transactions.dat file on every save and loaded from that file lazily while the set is empty.
 * Both public methods are synchronized on the instance, so one instance never runs them at the
 * same time.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseValidator {

    /**
     * An empty set doubles as the not-yet-loaded marker, so while it stays empty each
     * hasValidTransaction call reads the file again.
     */
    private HashSet<TransactionRecord> transactions = new HashSet<>();

    /**
     * Six days in seconds, 518400.
     */
    private static final long validityPeriodSeconds = TimeUnit.DAYS.toSeconds(6);
    // Placeholder key material; each value is XOR-ed with (index + 39) to build the storage key.
    private static final int[] encodingKey = { 0, 0, 0, 0 };

    public final synchronized void save(TransactionRecord transactionRecord) {
        // Records without a transaction id are ignored and never written.
        if (!MRGSStringUtils.isNotEmpty(transactionRecord.getTransactionId())) {
            return;
        }

        // HashSet.add keeps the old element when an equal one exists, so the old record is removed
        // and the new one added to make the latest record the one stored.
        if (!transactions.add(transactionRecord)) {
            transactions.remove(transactionRecord);
            transactions.add(transactionRecord);
        }

        if (!transactions.isEmpty()) {
            JSONArray toSave = new JSONArray();
            // A record that fails to serialize is logged and left out of the file; the others are
            // still written.
            for (TransactionRecord It : transactions) {
                try {
                    toSave.put(It.toJson());
                } catch (JSONException e) {
                    MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
                }
            }

            byte[] signed = toSave.toString().getBytes(Charset.forName("utf-8"));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < encodingKey.length; i++) {
                key.append((char) (encodingKey[i] ^ (i + 39)));
            }
            // Must use the same key construction as hasValidTransaction, or the file written here
            // cannot be decoded there.
            MRGSFileManager.writeFile(MRGS.encode(signed, key.toString().getBytes())
                    , MRGSFileManager.getPastboardPath() + "transactions.dat");
        }
    }

    public final synchronized boolean hasValidTransaction(String transactionId, String  userId) {
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        if (transactions.isEmpty()) {
            byte[] encoded = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "transactions.dat");
            if (encoded != null) {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < encodingKey.length; i++) {
                    key.append((char) (encodingKey[i] ^ (i + 39)));
                }
                byte[] decoded = MRGS.decode(encoded, key.toString().getBytes());
                // A file that fails to decode is treated as holding no records.
                if (decoded == null) {
                    MRGSLog.d("MRGSBilling couldn't decode transactions");

                    transactions = new HashSet<>();
                } else {
                    final HashMap<TransactionRecord, TransactionRecord> transactionMap = new HashMap<>();
                    String jsonStr = new String(decoded, Charset.forName("utf-8"));
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            TransactionRecord It = new TransactionRecord(json);
                            TransactionRecord existedIt = transactionMap.get(It);
                            // Entries equal under TransactionRecord equality collapse to the one
                            // with the greatest transaction time; on a tie the first one read
                            // stays. For example, two entries with times 100 and 200 leave only
                            // the 200 one.
                            if (existedIt == null || existedIt.getTransactionTime() < It.getTransactionTime()) {
                                transactionMap.put(It, It);
                            }
                        }
                        transactions = new HashSet<>(transactionMap.values());
                    } catch (JSONException e) {
                        MRGSLog.error("MRGSBilling couldn't read transaction, cause: " + e);

                        transactions = new HashSet<>();
                    }
                }
            } else {
                transactions = new HashSet<>();
            }
        }

        TransactionRecord transactionRecord = null;
        // Matches on both transaction id and user id, so the same id under another user does not
        // count.
        for (TransactionRecord It : transactions) {
            if (It.getTransactionId().equals(transactionId) && It.getUserId().equals(userId)) {
                transactionRecord = It;
                break;
            }
        }

        long now = MRGS.timeUnix();
        // For example, a record stamped 518399 seconds before now is valid and one stamped exactly
        // 518400 before is not; no matching record always gives false.
        return transactionRecord != null && now - transactionRecord.getTransactionTime() < validityPeriodSeconds;
    }
}
