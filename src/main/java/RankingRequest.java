import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one request text to the ranking server named by the application property Ranking-URL
 * and hands the whole reply to the menu screen, or "ERROR" when the server can't be reached or
 * answers with an error.
 */
public class RankingRequest implements Runnable {
    private Skoki3D midlet;
    // Whether the reply goes to the menu screen.
    private boolean reply;
    private String request;

    public RankingRequest(Skoki3D midlet, boolean reply, String request) {
        this.midlet = midlet;
        this.reply = reply;
        this.request = request;
    }

    public void run() {
        String response = "ERROR";
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(this.midlet.getAppProperty("Ranking-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            byte[] body = this.request.getBytes("UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    bytes.write(b);
                }
                in.close();
                response = new String(bytes.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            System.out.println("Ranking: " + e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        if (this.reply) {
            this.midlet.screen.setResponse(response);
        }
    }
}
