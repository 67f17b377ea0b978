/*
 * Keeps one process-wide MQTT client that connects over TLS to the broker whose host and port come
 * from string resources, and routes incoming messages to the devices of the account held in
 * BocaStatic. getInstance stores the caller's context and builds the client on first use, and
 * myConnect then opens the connection. On each successful connect, the callback resubscribes to
 * every device topic and informs the registered observers. Incoming messages are matched by topic
 * to a device ID and handed to that device, while a lost connection is reported to observers and
 * to every device. disconnect tears the client down and drops it, so the next setup builds a fresh
 * one.
 */
package ba.bsmart.thermotec.MQTT;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Head unit of the MQTT part of the application
 * Manages creating of client, connection, disconnectig of client
 * Manages sending of messages
 * Manages refreshing subscriptions
 * TODO check if anything leaks
 */


public class MyMqttClient {
    private MqttAndroidClient client;
    /**
     * Created lazily by getInstance and never reset; disconnect drops only the client inside it.
     */
    private static MyMqttClient mInstance;
    /**
     * Replaced on every getInstance call. Toasts and certificate loading read whichever context
     * was passed last, while the client keeps the context it was built with.
     */
    private Context mContext;
    /**
     * A plain list: attaching the same observer twice gets it notified twice, and remove drops
     * only one entry.
     */
    ArrayList<IMqttObserver> observers = new ArrayList<>();
    private IMqttToken iMqttToken;

    /**
     * Singleton pattern implementation
     * Will implicitly call setUpClient() method
     * @param context - context calling this method
     * @return - singleton instance of the class
     */
    public static  MyMqttClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyMqttClient();
        }
        mInstance.mContext = context;
        mInstance.setUpClient();
        return mInstance;
    }

    /**
     * Sets up the mqttClient with callbacks etc
     * @return - the client
     */
    public MqttAndroidClient setUpClient() {
        if (client == null) {

            // A new random ID is generated each time the client is rebuilt, for example after
            // disconnect.
            String generatedClientID = MqttClient.generateClientId();

            client = new MqttAndroidClient(mContext,
                    ("ssl://" + mContext.getResources().
                            getString(R.string.mqtt_server_URL)) + ":" +
                            (mContext.getResources().getString(R.string.mqtt_server_PORT)),
                            generatedClientID);

            client.setCallback(new MqttCallbackExtended() {

                /**
                 * This method will be invoked when a client connects to the server.
                 * @param reconnect If true, the connection was the result of automatic reconnect */
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d("BOCA:", (reconnect ? "re" : "") + "connected to MQTT " + serverURI);
                    // Subscriptions are restored before observers hear of the connect. The connect
                    // token's onSuccess in myConnect also notifies, so observers can receive
                    // mqttConnected twice for one connect.
                    refreshSubscriptions();
                    notifyAboutConnect();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    notifyAboutDisconnect();
                    // Observers are told first; devices are reached only when an account is logged
                    // in.
                    if (BocaStatic.userAccount == null) return;

                    for (Device device : BocaStatic.userAccount.getDeviceList()) {
                        device.connectionLostDueToMqttDisconnect();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    //catch all global messages and send them to be parsed
                    Log.d("BOCA:","Message arraived.");
                    // Group 1 is a 12-character alphanumeric MAC and group 2 is the device ID, and
                    // find() allows the match anywhere in the topic. For example,
                    // "A1B2C3D4E5F6/17/program" gives mac A1B2C3D4E5F6 and id 17. Topics that do
                    // not match are ignored.
                    Pattern pattern = Pattern.compile("([A-Za-z0-9]{12})\\/([A-Za-z0-9]+)(\\/(.+))?");
                    Matcher matcher = pattern.matcher(topic);
                    if (matcher.find()) {
                        String id = matcher.group(2);
                        String mac = matcher.group(1);
                        updateDevice(id, mac, message);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        }
        return client;
    }

    public void refreshSubscriptions() {
        // Does nothing while disconnected, or with no user logged in; connectComplete calls this
        // again once a connection exists.
        if (!client.isConnected() || BocaStatic.userAccount == null)
            return;
        try {
            // A failure here is only printed, so the resubscribing below still runs.
            client.unsubscribe("#");
            Log.d("BOCA:","Unsubscribing from all.");
        } catch (MqttException e) {
            e.printStackTrace();
        }

        //resubscribe to all devices
        for (String key : BocaStatic.userAccount.getDevicesMap().keySet()) {

            String mac = BocaStatic.userAccount.getDevicesMap().get(key).getMac();
            try {
                // Each device gets two filters at QoS 0: its exact topic and, through the
                // single-level wildcard +, any one level below it. For key 17 with MAC
                // A1B2C3D4E5F6 these are A1B2C3D4E5F6/17 and A1B2C3D4E5F6/17/+.
                client.subscribe(mac + "/" + key, 0);
                client.subscribe(mac + "/" + key + "/" + "+", 0);
                Log.d("BOCA:", "Subscribed to:" + mac + "/" + key);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Subscribes at QoS 0 to one device's topic and its program subtopic, without needing the
     * device in the account map. Failures are thrown to the caller as MqttException rather than
     * printed. After a reconnect, refreshSubscriptions restores only devices that are in the map.
     */
    public void addTemporarySubscription(Device device) throws MqttException {
        String mac = device.getMac();
        String id = device.getID();
        client.subscribe(mac + "/" + id, 0);
        client.subscribe(mac + "/" + id + "/" + "program", 0);
    }

    public void myConnect() {
        try {
            mInstance.setUpClient();
            MqttConnectOptions options = new MqttConnectOptions();
            // With automatic reconnect, Paho retries after a lost connection, and each success
            // runs connectComplete again.
            options.setAutomaticReconnect(true);
            // Clean sessions mean the broker keeps no subscriptions between connections, which is
            // why connectComplete resubscribes each time.
            options.setCleanSession(true);
            options.setUserName("MQTT_USERNAME");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            //tell client to use our trust manager to be able to trust self signed certificate
            options.setSocketFactory(getSocketFactory());

            // connect returns at once; the outcome arrives on the listener set below.
            iMqttToken = client.connect(options);

            iMqttToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    notifyAboutConnect();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // A failed connect shows a long toast using the current context and tells
                    // observers the client is disconnected. Exceptions thrown while setting up,
                    // such as while loading the certificate, are only printed below.
                    Toast.makeText(mContext, mContext.getString(R.string.cloud_failed), Toast.LENGTH_LONG).show();
                    notifyAboutDisconnect();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateDevice(final String deviceID, final String mac, MqttMessage message) {
        // Messages for ids that are not in the account map, or with no user logged in, are dropped.
        if (BocaStatic.userAccount == null) return;
        Device device = BocaStatic.userAccount.getDevicesMap().get(deviceID);
        if (device != null)
            device.handleMqttMessage(message);
    }


    public void sendMessageToDevice(final Device deviceToSendTo, final String messageContent) throws Exception {

        // The topic is the device ID, a slash, then the MAC. The payload is the string's bytes in
        // the platform default charset, sent at QoS 1 without retain.
        String topic = deviceToSendTo.getID() + "/" + deviceToSendTo.getMac();
        MqttMessage message = new MqttMessage(messageContent.getBytes());
        message.setQos(1);
        message.setRetained(false);

        // Nothing is published without a connected client; the caller then gets a plain Exception
        // with no message.
        if (client == null || !client.isConnected())
            throw new Exception();
        client.publish(topic, message);

    }


    public void disconnect() {
        try {
            client.unregisterResources();
            client.close();
            client.disconnect();
        } catch (Exception e) {
        } finally {
            // Dropped even when a step above fails, so the next setUpClient builds a new client.
            client.setCallback(null);
            client = null;
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void attachObserver(IMqttObserver observer) {
        observers.add(observer);
    }

    public void remove(IMqttObserver observer) {
        observers.remove(observer);
    }

    public void notifyAboutDisconnect() {
        for (IMqttObserver observer : observers) {
            observer.mqttDisconnected();
        }
    }

    public void notifyAboutConnect() {
        for (IMqttObserver observer : observers) {
            observer.mqttConnected();
        }
    }

    // Self signed certificate

    private static SSLSocketFactory getSocketFactory() throws Exception {

        // Reads the raw server resource through the singleton's context, so getInstance must have
        // run first.
        InputStream in = mInstance.mContext.getResources().openRawResource(R.raw.server);
        BufferedInputStream ein = new BufferedInputStream(in);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificateX = null;

        // Each pass parses one certificate, so if the resource holds several, only the last one is
        // kept.
        while (ein.available() > 0) {
            certificateX = (X509Certificate)certificateFactory.generateCertificate(ein);
        }

        KeyStore keyS = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory key store, which then holds just that one
        // certificate.
        keyS.load(null, null);
        keyS.setCertificateEntry("ca-certificate", certificateX);

        TrustManagerFactory trustFactory =
                TrustManagerFactory.getInstance("X509");
        trustFactory.init(keyS);

        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // The trust managers accept server chains leading to that certificate. No key managers are
        // given, so no client certificate is offered.
        context.init(null, trustFactory.getTrustManagers(), null);

        return context.getSocketFactory();
    }

}
