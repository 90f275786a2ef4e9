/*
 * Keeps a record of which transaction and user-id pairs have already been sent, stored encrypted
 * in one file under the pasteboard path. The constructor loads the file into an in-memory list.
 * isTransactionSent checks that list, reloading it when it is empty, and saveTransaction appends a
 * pair and rewrites the whole file. All reads and writes of the list are serialised through one
 * lock object.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

@SuppressWarnings({"SynchronizeOnNonFinalField", "unused"})
@Deprecated
final public class MRGSBillingTransactions {
    // A separate final lock is used because the sentTransactions field itself is reassigned on
    // reload.
    private final Object mTransactionsLock = new Object();
    private MRGSList sentTransactions;

    // A missing, undecodable or unparseable file leaves an empty list, so the field is not null
    // after construction.
    public MRGSBillingTransactions() {
        final Optional<MRGSList> transactionsList = loadTransactionsList();
        sentTransactions = transactionsList.isPresent() ? transactionsList.get() : new MRGSList();
    }

    public String getTransactionsdPath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }


    // Returns false at once when either value is empty, so pairs with an empty userId are never
    // reported as sent.
    public boolean isTransactionSent(String transaction, String userId) {

        if (MRGSStringUtils.isEmpty(transaction) || MRGSStringUtils.isEmpty(userId)) return false;

        boolean isSent = false;
        synchronized (mTransactionsLock) {
            // An empty list is reloaded from disk on each check, so entries written to the file
            // after construction can still be found.
            if (sentTransactions == null || sentTransactions.size() == 0) {
                final Optional<MRGSList> searchResult = loadTransactionsList();
                sentTransactions = searchResult.isPresent() ? searchResult.get() : new MRGSList();
            }

            MRGSMap array = new MRGSMap();
            array.addObject("transaction", transaction);
            array.addObject("userId", userId);

            // The pair is rebuilt as a map with the same two keys that saveTransaction stores, so
            // a match depends on the list comparing maps by content.
            isSent = sentTransactions.contains(array);
        }

        return isSent;
    }

    // Reads the file, decodes it with the key derived from PASTEBOARD_ENCRYPT_USERS and parses the
    // UTF-8 text as a JSON list. A missing file, failed decoding or a null parse result each give
    // an empty Optional.
    public Optional<MRGSList> loadTransactionsList() {
        MRGSList ret = null;

        MRGSLog.function();

        final byte[] resultData = MRGSFileManager.readFile(getTransactionsdPath());
        if (resultData == null) return Optional.empty();

        final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        final byte[] payloadBytes = MRGS.decode(resultData, key.getBytes());

        if (payloadBytes == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        final String resultStr = new String(payloadBytes, Charset.forName("utf-8"));

        ret = MRGSJson.listWithString(resultStr);
        return Optional.ofNullable(ret);
    }


    // Only an empty transaction is rejected. userId is stored as given, so a null or empty userId
    // is saved but can never match in isTransactionSent.
    public void saveTransaction(String transaction, String userId) {
        MRGSLog.function();

        if (MRGSStringUtils.isEmpty(transaction)) return;

        synchronized (mTransactionsLock) {
            MRGSMap array = new MRGSMap();
            array.addObject("transaction", transaction);
            array.addObject("userId", userId);

            sentTransactions.add(array);
            // Every save rewrites the entire list to disk, so the cost of writing grows with the
            // number of recorded transactions.
            saveTransactionsList(sentTransactions);
        }
    }

    public void saveTransactionsList(MRGSList transactions) {
        MRGSLog.function();

        // Null or empty lists are not written, so an existing file is left unchanged instead of
        // being cleared.
        if (transactions == null || transactions.size() == 0) return;

        String payload = MRGSJson.stringWithList(transactions);
        final byte[] payloadBytes = payload.getBytes(Charset.forName("utf-8"));
        final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        // Uses the same key as loadTransactionsList, so the file written here can be read back by
        // that method.
        final byte[] resultData = MRGS.encode(payloadBytes, key.getBytes());

        MRGSFileManager.writeFile(resultData, getTransactionsdPath());
    }
}
