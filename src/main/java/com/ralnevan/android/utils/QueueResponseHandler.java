package com.ralnevan.android.utils;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Response handler of a queue sender that sends the queue's head: a 2xx answer takes the head off
 * the queue and returns the body (never null); any other answer leaves the queue as it is and
 * returns null, which stops the sender.
 */
public class QueueResponseHandler implements ResponseHandler<String> {

    private final ConcurrentLinkedQueue<JSONObject> queue;

    public QueueResponseHandler(ConcurrentLinkedQueue<JSONObject> queue) {
        this.queue = queue;
    }

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        // The body is read whatever the status, so the entity is used up in both cases. A response
        // with no entity reads as "".
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        if (status < 200 || status >= 300) {
            Logger.debug("RemoteLogger", "rejected (" + status + "): " + body);
            return null;
        }
        // The head is removed only after a 2xx. The sender counts on the head being the item just
        // sent.
        queue.poll();
        return body;
    }
}
