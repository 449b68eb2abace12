/*
 * Fetches the providers for a zip code in the background and reports them to the caller through a
 * ResultReceiver passed in the intent. onHandleIntent fills the zip code into a fixed XML request,
 * posts it to a remote service, and hands a successful response body to buildProviderList, which
 * turns each PROVIDER element into a ChannelProvider. The list is then sorted by name and sent
 * back with RESULT_OK, while any connection, HTTP, parse or empty-result problem is reported as
 * RESULT_FAILED with an empty bundle.
 */
package com.alsatro.simple;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.alsatro.simple.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChannelProviderIntentService extends IntentService {

    /**
     * Extra key under which the caller must supply its ResultReceiver; without it the intent is
     * ignored.
     */
    public static final String    PARAM_RECEIVER_TAG = "receiverTag";

    public static final String    PARAM_ZIPCODE = "zipcode";

    public static final String    ISPROVIDERINTENT = "ISPROVIDERINTENT";

    public static final String    RESULT = "providers";

    /**
     * Result codes sent to the receiver: 1 carries the sorted list, -1 carries Bundle.EMPTY.
     */
    public static final int       RESULT_OK = 1;

    private static final int      RESULT_FAILED = -1;

    private static final String   TAG = "ChannelProviderIntentService";

    private static final String BASE_URL = "http://ajamxml.channelproviders.com/collectXML.asp";

    private static final String ELEMENT_NAME = "NAME";

    private static final String ELEMENT_CHANNEL = "CHANNEL";

    private static final String ELEMENT_HDCHANNEL = "HDCHANNEL";

    private static final String ELEMENT_PHONE = "PHONE";

    private static final String ELEMENT_AFFILIATE= "STATUS";

    private static final String ELEMENT_PROVIDER = "PROVIDER";

    /**
     * Placeholder inside the request template that is replaced by the encoded zip code.
     */
    private static final String sReplaceZipCode = "<!--ZIPCODE-->";

    public ChannelProviderIntentService() {
        super(ChannelProviderIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(PARAM_RECEIVER_TAG);

        // With no receiver there is nobody to report to, so no request is made at all.
        if (receiver != null) {

            // create a new list
            ArrayList<ChannelProvider> providers = new ArrayList<ChannelProvider>();

            HttpURLConnection connection = null;
            OutputStreamWriter wr = null;

            String requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "        <K2DATACOLLECTOR>\n" +
                    "            <CLIENT>AJAM</CLIENT>\n" +
                    "            <ZIPCODE><!--ZIPCODE--></ZIPCODE>\n" +
                    "            <SOURCE>AJAM-SIMPLE</SOURCE>\n" +
                    "        </K2DATACOLLECTOR>";
            String zipcode = intent.getStringExtra(PARAM_ZIPCODE);
            // The zip code is HTML-encoded so characters like < or & cannot break the XML; if the
            // extra is missing, the placeholder comment stays and the request goes out without a
            // zip code.
            if (zipcode != null) {
                requestXml = requestXml.replace(sReplaceZipCode, TextUtils.htmlEncode(zipcode));
            }

            URL url;

            try {
                url = new URL(BASE_URL);
            }
            catch (final MalformedURLException e1) {
                Log.e(TAG, Log.getStackTraceString(e1));
                // return a failure to the thread
                receiver.send(RESULT_FAILED, Bundle.EMPTY);
                return;
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, at 30 seconds; no read timeout is set here.
                connection.setConnectTimeout(30 * 1000);
                connection.setUseCaches(false);
                connection.addRequestProperty("Cache-Control", "no-cache");
                // setDoOutput must be set before getOutputStream is called so the XML can be
                // written as the POST body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                wr = new OutputStreamWriter(connection.getOutputStream());

                // write the request
                wr.write(requestXml);
                wr.flush();

                // getResponseCode sends the buffered request and blocks until the status line
                // arrives.
                final int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    final InputStream inputStream = connection.getInputStream();
                    final String xml = CommonUtils.getStringFromInputStream(inputStream);
                    providers = buildProviderList(xml);
                } else {
                    Log.e(TAG, "responseCode:" + responseCode);
                    // return a failure to the thread
                    receiver.send(RESULT_FAILED, Bundle.EMPTY);
                    return;
                }
            }
            catch (final Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // return a failure to the thread
                receiver.send(RESULT_FAILED, Bundle.EMPTY);
                return;
            }
            finally {
                if (wr != null) {
                    try {
                        wr.close();
                    }
                    catch (final IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A successful response with no PROVIDER elements is reported as a failure, the same
            // as an error.
            if (providers != null && providers.size() > 0) {

                // sort the list
                Collections.sort(providers, new ChannelProviderNameCompare());

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(RESULT, providers);
                bundle.putBoolean(ISPROVIDERINTENT, true);

                // return a success to the thread
                receiver.send(RESULT_OK, bundle);
                return;
            }

            // return a failure to the thread
            receiver.send(RESULT_FAILED, Bundle.EMPTY);
            return;
        }
    }

    /**
     * Parses the response XML with DOM and returns one ChannelProvider per PROVIDER element, in
     * document order.
     */
    private ArrayList<ChannelProvider> buildProviderList(final String xml) throws IOException, SAXException, ParserConfigurationException {

        ArrayList<ChannelProvider> providers = new ArrayList<ChannelProvider>();

        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Entity references are left unexpanded instead of being replaced by their declared text.
        documentBuilderFactory.setExpandEntityReferences(false);
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xml));

        final Document document = documentBuilder.parse(inputSource);
        final NodeList nodeList = document.getElementsByTagName(ELEMENT_PROVIDER);
        for (int idx = 0; idx < nodeList.getLength(); idx++) {
            Element element = (Element) nodeList.item(idx);
            // Each field is the text of the first matching child element; a missing child makes
            // item(0) null and the exception propagates to onHandleIntent, failing the whole
            // request.
            String name = element.getElementsByTagName(ELEMENT_NAME).item(0).getTextContent();
            String channel = element.getElementsByTagName(ELEMENT_CHANNEL).item(0).getTextContent();
            String hdchannel = element.getElementsByTagName(ELEMENT_HDCHANNEL).item(0).getTextContent();
            String phone = element.getElementsByTagName(ELEMENT_PHONE).item(0).getTextContent();
            String affiliate =  element.getElementsByTagName(ELEMENT_AFFILIATE).item(0).getTextContent();
            Boolean status = false;
            // Only a STATUS of exactly "1" marks the provider as an affiliate; "true", " 1" or an
            // empty value all give false.
            if (affiliate.equals("1")) {
                status = true;
            }
            ChannelProvider provider = new ChannelProvider(name, channel, hdchannel, phone, status);
            providers.add(provider);
        }

        return providers;
    }
}
