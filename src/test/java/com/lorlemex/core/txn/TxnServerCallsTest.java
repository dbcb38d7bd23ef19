/*
 * Calls TxnService and WebService directly, and launches the places search activity, against a
 * StubServer started and signed into before each test. Responses arrive as a ResponseDto whose
 * status is checked and whose data, for these calls, is a JSONObject holding the new id or an
 * image URL. The manual-transaction test then refreshes through the overview so the new row
 * reaches TxnDao. The receipt test sends fixed bytes from a temp file through upload, URL lookup,
 * download and delete.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.txn.manual.MintGooglePlacesSearchActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.service.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.AppHost;
import stubs.StubServer;

/** Nearby places, receipts and a manual transaction, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TxnServerCallsTest {

    StubServer servers;
    Activity overview;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        overview = AppHost.signIn("demo@example.com", "Demo-pass1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void placesSearchListsNearbyMerchantsNearestFirst() throws Exception {
        // The search gets a Location extra and a query string; the location is what the list's
        // nearness order is measured from.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.4206);
        here.setLongitude(-122.0969);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MintGooglePlacesSearchActivity.class)
                .putExtra("location", here).putExtra("merchant", "Bakery");
        Activity places = AppHost.launch(MintGooglePlacesSearchActivity.class, intent);
        ListView list = (ListView) places.findViewById(R.id.merchant_list);
        List<String> texts = new ArrayList<String>();
        // Reads all adapter rows, not just those on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(AppHost.shownTexts(list.getAdapter().getView(i, null, list)));
        }
        assertTrue(texts.indexOf("Shoreline Bakery") >= 0);
        // Comparing indexes checks order and also needs the second place present, since a missing
        // one gives -1 and fails.
        assertTrue(texts.indexOf("Shoreline Bakery") < texts.indexOf("Amphitheatre Cafe"));
        assertFalse(texts.contains("Charleston Park"));
        assertFalse(texts.contains("Bayshore Books"));
    }

    @Test
    public void manualCashTransactionIsCreatedAndSynced() throws Exception {
        TxnDto txn = new TxnDto();
        // A cash transaction is sent with no account id; after the sync it is filed under the cash
        // account.
        txn.setManualTxnType(TxnDto.MANUAL_TXN_TYPE_CASH);
        txn.setDescription("Corner Kiosk");
        txn.setCategoryId(602);
        txn.setAmount(new BigDecimal("-3.50"));
        ResponseDto created = TxnService.createTransaction(txn);
        assertEquals(MintResponseStatus.OPERATION_SUCCESS, created.getStatus());
        // The new id comes back as a string inside the response's JSON data.
        long id = Long.parseLong(((JSONObject) created.getData()).getString("id"));
        MintUtils.initiateRefresh(overview);
        AppHost.follow(overview);
        TxnDto synced = TxnDao.getInstance().getDto(id);
        assertEquals("Corner Kiosk", synced.getDescription());
        assertEquals(9004, synced.getAccountId());
        // compareTo is used because BigDecimal.equals also compares scale, and -3.50 and -3.5
        // would not be equal.
        assertEquals(0, new BigDecimal("-3.50").compareTo(synced.getAmount()));
    }

    @Test
    public void receiptIsUploadedServedBackAndDeleted() throws Exception {
        File image = File.createTempFile("receipt", ".jpg");
        // A short fixed byte array lets the served file be compared exactly with what was sent.
        byte[] bytes = new byte[] { (byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0x80, (byte) 0xFF, (byte) 0xD9 };
        Files.write(image.toPath(), bytes);
        Map<String, String> params = new HashMap<String, String>();
        // The same params identify the attachment for upload and URL lookup; the type goes as the
        // string "0" here but as the int 0 to deleteAttachment.
        params.put("transactionId", "60002");
        params.put("transactionType", "0");
        assertEquals(MintResponseStatus.TXN_UPDATE_SUCCESS, WebService.uploadMintAttachmentImage(image.getPath(), params).getStatus());

        ResponseDto urls = WebService.getAttachmentUrls(params);
        String imageUrl = ((JSONObject) urls.getData()).getString("imageUrl");
        // try-with-resources closes the download stream even when the comparison fails.
        try (InputStream in = new URL(imageUrl).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        assertEquals(MintResponseStatus.TXN_UPDATE_SUCCESS, TxnService.deleteAttachment(60002L, 0).getStatus());
        // After the delete, the URL lookup reports DOWNLOAD_COMPLETE_FAIL instead of a URL.
        assertEquals(MintResponseStatus.DOWNLOAD_COMPLETE_FAIL, WebService.getAttachmentUrls(params).getStatus());
    }
}
