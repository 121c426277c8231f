// Stand-in for the maker's messaging test kit: the back door of the product's in-app messages, through which
// tests stop the product fetching messages and set the messages (and who gets them) themselves.
package com.atlassian.whisper.teskit;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WhisperBackdoor
{
    private static final String PATH = "/rest/whisper-testkit/1.0";

    private final AppClient client;

    public WhisperBackdoor(AppClient client)
    {
        this.client = client;
    }

    public Fetch fetch()
    {
        return new Fetch();
    }

    public Messages messages()
    {
        return new Messages();
    }

    private static String encode(String segment)
    {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The product's job that fetches messages from the messaging service.
     */
    public class Fetch
    {
        public void disableJob()
        {
            client.send("DELETE", PATH + "/fetch/job", null);
        }

        public void enableJob()
        {
            client.send("PUT", PATH + "/fetch/job", null);
        }
    }

    /**
     * The messages that the product holds, and the users they are for.
     */
    public class Messages
    {
        public void addMessage(String id, String json)
        {
            client.send("PUT", PATH + "/messages/" + encode(id), json);
        }

        public void addUserMessage(String username, String id)
        {
            client.send("PUT", PATH + "/users/" + encode(username) + "/messages/" + encode(id), null);
        }

        public void removeMessage(String id)
        {
            client.send("DELETE", PATH + "/messages/" + encode(id), null);
        }

        public void removeAllMessages()
        {
            client.send("DELETE", PATH + "/messages", null);
        }
    }
}
