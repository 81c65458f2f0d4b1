/*
 * Keeps a queue of wallet transactions in shared preferences as a JSON array so they survive
 * restarts, and resends each one until the server confirms it. Entries are added and removed by
 * id. retryPendingTransactions resends whatever remains on one background thread, with exponential
 * backoff per entry. Each entry is sent as a POST carrying its id, to one of two endpoints chosen
 * by its type, with the user id and token in headers. All instances share one static lock around
 * the stored array, and a retry pass merges its result with entries added or removed while it was
 * sending.
 */
package com.belmera.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingTransactionManager {

    /**
     * Stored by name, so renaming a constant leaves older entries unreadable, and the retry pass
     * skips them.
     */
    public enum TransactionType {
        DEDUCT_COST,
        ADD_COIN
    }

    /**
     * A single thread means retry passes submitted back to back run one after another, never at
     * the same time within one instance.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final SharedPreferences sharedPreferences;
    private final Context appContext;
    /**
     * If this or the token is null, retryPendingTransactions does nothing.
     */
    private final String userId;
    private final String authToken;

    /**
     * Guards every read and write of the stored array, for every instance: the home screen and the
     * billing service each hold one.
     */
    private static final Object lock = new Object();

    public PendingTransactionManager(Context context, String userId, String authToken) {

        // Every instance reads and writes the same preferences file and key, which is why the lock
        // is static.
        sharedPreferences = context.getSharedPreferences("pending_transactions_prefs", Context.MODE_PRIVATE);
        this.userId = userId;
        this.authToken = authToken;
        this.appContext = context.getApplicationContext();
    }

    /**
     * Adds a new pending transaction to local storage.
     */
    public String addTransaction(TransactionType type) {
        // The id is returned even if storing fails below, so the result does not show whether the
        // entry was queued.
        String transactionId = UUID.randomUUID().toString();
        try {
            synchronized (lock) {
                JSONArray transactions = getStoredTransactions();
                JSONObject newTransaction = new JSONObject();
                newTransaction.put("id", transactionId);
                newTransaction.put("type", type.name());
                // A retry_count and last_attempt of zero mean "never tried", so the next pass
                // sends this entry without waiting.
                newTransaction.put("timestamp", System.currentTimeMillis());
                newTransaction.put("retry_count", 0);
                newTransaction.put("last_attempt", 0);
                transactions.put(newTransaction);
                // Reading, appending and saving happen under one lock so that a concurrent add or
                // remove is not overwritten.
                saveTransactions(transactions);
            }
            Log.i("PendingTransaction", "Added pending transaction: " + transactionId + " of type: " + type);
        } catch (JSONException e) {
            Log.e("PendingTransaction", "Failed to create and store a new pending transaction", e);
        }
        return transactionId;
    }

    public void removeTransaction(String transactionId) {
        try {
            synchronized (lock) {
                JSONArray transactions = getStoredTransactions();
                JSONArray updatedTransactions = new JSONArray();
                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject transaction = transactions.getJSONObject(i);
                    // Every entry with a matching id is dropped; an unknown id leaves the contents
                    // unchanged, though the array is still rewritten.
                    if (!transaction.optString("id").equals(transactionId)) {
                        updatedTransactions.put(transaction);
                    }
                }
                saveTransactions(updatedTransactions);
            }
            Log.i("PendingTransaction", "Removed pending transaction: " + transactionId);
        } catch (JSONException e) {
            Log.e("PendingTransaction", "Failed to remove pending transaction", e);
        }
    }

    public void retryPendingTransactions() {
        if (userId == null || authToken == null) {
            Log.w("PendingTransaction", "Cannot retry transactions without user credentials.");
            return;
        }

        // Checked on the caller's thread before submitting, so no task is queued while offline.
        if(!isNetworkAvailable())
        {
            Log.d("PendingTransaction", "Network unavailable. Skip retry.");
            return;
        }
        networkExecutor.submit(() -> {
            try {
                JSONArray allTransactions;
                // Only the read is locked and the sends run unlocked, so the store may change
                // meanwhile; withAddedSince reconciles this at save time.
                synchronized (lock) {
                    allTransactions = getStoredTransactions();
                }

                if (allTransactions.length() == 0) {
                    Log.d("PendingTransaction", "No pending transactions to retry.");
                    return;
                }

                Log.i("PendingTransaction", "Retrying " + allTransactions.length() + " pending transactions...");

                final long MAX_JITTER_MS = 250;

                Set<String> idsToRemove = new HashSet<>();
                boolean anyRetryCountUpdated = false;
                long currentTime = System.currentTimeMillis();

                for (int i = 0; i < allTransactions.length(); i++) {
                    JSONObject transaction = allTransactions.getJSONObject(i);
                    String transactionId = transaction.optString("id", "");
                    String typeString = transaction.optString("type", "");

                    TransactionType type = null;
                    try{
                        // An entry with a missing or unknown type is skipped but left in the store
                        // unchanged.
                        type = TransactionType.valueOf(typeString);
                    }
                    catch (Exception e){
                        continue;
                    }

                    int currentRetryCount = transaction.optInt("retry_count", 0);
                    long lastAttempt = transaction.optLong("last_attempt", 0);

                    // Backoff doubles with each failure: a count of 0 waits 1000 ms, 3 waits 8000
                    // ms, and 6 would wait 64000 ms but is capped to 60000. Up to 249 ms of random
                    // jitter is then added.
                    long baseDelay = 1000L * (long) Math.pow(2, Math.max(0, currentRetryCount));
                    long cappedDelay = Math.min(60_000L, baseDelay);
                    long jitter = (long) (Math.random() * MAX_JITTER_MS);
                    long delay = cappedDelay + jitter;

                    // A never-tried entry (last_attempt 0) is always sent; any other entry waits
                    // until the delay has passed since its last attempt.
                    if (lastAttempt > 0 && (currentTime - lastAttempt) < delay) {
                        continue;
                    }

                    // The stamp goes on the in-memory copy. Every sent entry either succeeds or
                    // fails, and each outcome triggers one of the saves below, so the stamp is
                    // stored.
                    transaction.put("last_attempt", System.currentTimeMillis());

                    boolean success = sendHttpRequest(type, transactionId);
                    if (success) {
                        idsToRemove.add(transactionId);
                    } else {
                        transaction.put("retry_count", currentRetryCount + 1);
                        anyRetryCountUpdated = true;
                    }
                }

                // Both branches merge with the current store rather than writing allTransactions
                // back, so entries added or removed by other callers during the sends are kept or
                // dropped accordingly.
                if (!idsToRemove.isEmpty()) {
                    JSONArray finalTransactions = removeTransactionsBulk(allTransactions, idsToRemove);
                    synchronized (lock) {
                        saveTransactions(withAddedSince(allTransactions, finalTransactions));
                    }
                } else if (anyRetryCountUpdated) {
                    synchronized (lock) {
                        saveTransactions(withAddedSince(allTransactions, allTransactions));
                    }
                }

            } catch (Exception e) {
                Log.e("PendingTransaction", "Error while retrying pending transactions", e);
            }
        });
    }

    private boolean sendHttpRequest(TransactionType type, String transactionId) {
        String url;
        JSONObject body = new JSONObject();
        try {
            // The entry's id is the only field in the body and is sent as session_id.
            body.put("session_id", transactionId);
            // Any type other than DEDUCT_COST goes to the coin endpoint.
            if (type == TransactionType.DEDUCT_COST) {
                url = "https://wallet.example/wp-json/shop/v1/deduct-wallet";
            } else {
                url = "https://wallet.example/wp-json/shop/v1/add-coins";
            }
        } catch (JSONException e) {
            Log.e("PendingTransaction", "Failed to build payload for transaction: " + transactionId, e);
            return false;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL httpUrl = new URL(url);
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("X-User-ID", userId);
            urlConnection.setRequestProperty("X-Auth-Token", authToken);
            urlConnection.setConnectTimeout(10_000);
            urlConnection.setReadTimeout(10_000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // A chunk size of 0 lets the connection use its default chunk length, so the body is
            // streamed without a Content-Length.
            urlConnection.setChunkedStreamingMode(0);

            try (OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writer.write(body.toString());
                writer.flush();
            }

            // Asking for the code sends the request; the body is then read for success and error
            // statuses alike.
            int responseCode = urlConnection.getResponseCode();
            String response = readResponse(urlConnection);

            // Success requires both status 200 and a JSON body whose success field is true.
            // Anything else, including 201 or a body that is not JSON, counts as failure and
            // raises retry_count.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.optBoolean("success", false)) {
                        Log.i("PendingTransaction", "HTTP request successful for transaction: " + transactionId);
                        return true;
                    } else {
                        Log.e("PendingTransaction", "API reported failure for transaction " + transactionId + ": " + responseJson.optString("message"));
                        return false;
                    }
                } catch (JSONException e) {
                    Log.e("PendingTransaction", "Invalid JSON response for transaction " + transactionId + ": " + response);
                    return false;
                }
            } else {
                Log.e("PendingTransaction", "HTTP request failed for transaction " + transactionId + " with code: " + responseCode);
                return false;
            }

        } catch (Exception e) {
            // Timeouts and network errors also count as failure, and the finally block disconnects
            // on every path.
            Log.e("PendingTransaction", "Exception during HTTP request for transaction: " + transactionId, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    private JSONArray getStoredTransactions() {
        // A missing key reads as an empty array.
        String jsonString = sharedPreferences.getString("pending_transactions", "[]");
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            Log.e("PendingTransaction", "Could not parse stored transactions, returning empty array.", e);
            return new JSONArray();
        }
    }

    private void saveTransactions(JSONArray transactions) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new array.
        sharedPreferences.edit().putString("pending_transactions", transactions.toString()).apply();
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException ioe) {
            in = conn.getErrorStream();
        }
        // With no body at all the result is an empty string, which then fails JSON parsing and is
        // logged as an invalid response.
        if (in == null) return "";

        String enc = conn.getContentEncoding();

        // Because the request set Accept-Encoding itself, the body may arrive compressed and is
        // unpacked here.
        if (enc != null && "gzip".equalsIgnoreCase(enc)) {
            in = new GZIPInputStream(in);
        }

        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        reader.close();
        return sb.toString();
    }

    private JSONArray removeTransactionsBulk(JSONArray allTransactions, Set<String> idsToRemove) throws JSONException {
        // A new array is built rather than removing in place, and the remaining entries keep their
        // original order.
        JSONArray updatedTransactions = new JSONArray();
        for (int i = 0; i < allTransactions.length(); i++) {
            JSONObject transaction = allTransactions.getJSONObject(i);
            if (!idsToRemove.contains(transaction.optString("id", ""))) {
                updatedTransactions.put(transaction);
            }
        }
        return updatedTransactions;
    }

    /**
     * The pass's result plus the transactions stored since the pass read them (added while it was
     * sending), less those removed from the store meanwhile.
     */
    private JSONArray withAddedSince(JSONArray read, JSONArray result) throws JSONException {
        // Callers hold the lock, so the store can't change between this read and their save.
        // Example: the pass read [A, B] and A succeeded, so the result is [B]. If the store now
        // holds [C] because B was removed and C added meanwhile, C is appended to give [B, C].
        // Then A and B, which were read but are no longer stored, are removed, leaving [C].
        Set<String> readIds = new HashSet<>();
        for (int i = 0; i < read.length(); i++) readIds.add(read.getJSONObject(i).optString("id", ""));
        Set<String> storedIds = new HashSet<>();
        JSONArray stored = getStoredTransactions();
        for (int i = 0; i < stored.length(); i++) {
            String id = stored.getJSONObject(i).optString("id", "");
            storedIds.add(id);
            if (!readIds.contains(id)) result.put(stored.getJSONObject(i));
        }
        readIds.removeAll(storedIds);
        return removeTransactionsBulk(result, readIds);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity manager the network is assumed to be up, and the request itself
        // decides.
        if (cm == null) return true;

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
