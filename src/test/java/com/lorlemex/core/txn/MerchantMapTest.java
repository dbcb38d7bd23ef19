/*
 * Exercises the merchant map flow from the transaction detail to the places search and back. The
 * first test seeds coordinates on the DINNER row so the detail draws a static map. It then builds
 * MerchantMapActivity by hand, fakes its geocoder, and reads its marker by reflection. The place
 * picked in the search is carried back into the detail fragment. Results are handed over manually
 * through Robolectric shadows: receiveResult on the map, then onActivityResult on the details
 * fragment. The second test checks that a marker drag alone keeps the merchant name but moves the
 * coordinates.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.txn.manual.MerchantMapActivity;
import com.lorlemex.core.txn.manual.MintGooglePlacesSearchActivity;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.SimpleMerchantInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

import stubs.AppHost;
import stubs.StubServer;

/** The detail's static map, the merchant map screen and its places search, back into the detail. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMapTest {

    StubServer servers;

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void mapPlaceReplacesTheMerchant() throws Exception {
        servers = AppHost.startServers();
        // Coordinates are written as strings into the stored DINNER row before sign-in, so the
        // first sync brings them down; the lambda returns null only because with needs a value.
        servers.getStore().with(root -> {
            for (JsonElement e : root.getAsJsonArray("transactions")) {
                if (e.getAsJsonObject().get("id").getAsLong() == TxnDetailEditTest.DINNER) {
                    e.getAsJsonObject().addProperty("latitude", "37.4206");
                    e.getAsJsonObject().addProperty("longitude", "-122.0969");
                }
            }
            return null;
        });
        AppHost.signIn("demo@example.com", "Demo-pass1");
        FragmentActivity detail = (FragmentActivity) AppHost.launch(TxnDetailPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TxnDetailPhoneActivity.class).putExtra("txnId", TxnDetailEditTest.DINNER));
        // A BitmapDrawable background on the location row shows the static map image was drawn
        // from those coordinates.
        assertTrue(detail.findViewById(R.id.location).getBackground() instanceof BitmapDrawable);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), MerchantMapActivity.class)
                .putExtra("latitude", 37.4206).putExtra("longitude", -122.0969).putExtra("merchant", "Luigi's Trattoria");
        // Only create runs here: the geocoder field exists afterwards, and its canned address must
        // be set before start and resume run.
        ActivityController<MerchantMapActivity> controller = Robolectric.buildActivity(MerchantMapActivity.class, open).create();
        MerchantMapActivity map = controller.get();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Amphitheatre Way");
        shadowOf((Geocoder) ReflectionHelpers.getField(map, "geocoder")).setFromLocation(Collections.singletonList(address));
        controller.start().resume();
        // The marker is read from the private mapMarker field; clicking its info window is what
        // starts the places search.
        Marker marker = ReflectionHelpers.getField(map, "mapMarker");
        map.onInfoWindowClick(marker);
        // The places search is launched from the map's started intent, so the map's pending
        // request is still open for the result below.
        Activity places = AppHost.follow(map);
        assertTrue(places instanceof MintGooglePlacesSearchActivity);
        TxnDetailEditTest.clickRow((ListView) places.findViewById(R.id.merchant_list), "Shoreline Bakery");
        // The places result is fed back to the map by hand, as the request intent plus the result
        // code and intent the places activity set.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent,
                shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        // Backing out of the map is what sets RESULT_OK and packs the chosen merchant as a
        // serializable SimpleMerchantInfo.
        map.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent chosen = shadowOf(map).getResultIntent();
        assertEquals("Shoreline Bakery", ((SimpleMerchantInfo) chosen.getSerializableExtra("merchant")).getMerchantName());

        // The map's result goes straight to the detail's fragment tagged details, with request
        // code 288, as if that fragment had started the map.
        detail.getSupportFragmentManager().findFragmentByTag("details").onActivityResult(288, Activity.RESULT_OK, chosen);
        AppHost.settle();
        // Both the server row and the local TxnDao must carry the new description, so the change
        // was sent and not only shown.
        JsonObject row = servers.getStore().with(root -> {
            for (JsonElement e : root.getAsJsonArray("transactions")) {
                if (e.getAsJsonObject().get("id").getAsLong() == TxnDetailEditTest.DINNER) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        });
        assertEquals("Shoreline Bakery", row.get("description").getAsString());
        assertEquals("Shoreline Bakery", TxnDao.getInstance().getDto(TxnDetailEditTest.DINNER).getDescription());
    }

    @Test
    public void aMarkerDraggedWithoutAPlaceKeepsTheMerchant() throws Exception {
        servers = AppHost.startServers();
        AppHost.signIn("demo@example.com", "Demo-pass1");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MerchantMapActivity.class)
                .putExtra("latitude", 37.4206).putExtra("longitude", -122.0969).putExtra("merchant", "Luigi's Trattoria");
        // setup runs the full lifecycle at once, since this test leaves the geocoder alone.
        MerchantMapActivity map = Robolectric.buildActivity(MerchantMapActivity.class, open).setup().get();
        // The marker is built outside the map at a new position; no place lookup follows, so the
        // name given in the opening intent must survive.
        map.onMarkerDragEnd(new Marker(new MarkerOptions().position(new LatLng(37.4300, -122.0800))));
        map.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        SimpleMerchantInfo moved = (SimpleMerchantInfo) shadowOf(map).getResultIntent().getSerializableExtra("merchant");
        assertEquals("Luigi's Trattoria", moved.getMerchantName());
        // A delta of 0 requires the dropped latitude to come back exactly.
        assertEquals(37.4300, moved.getLatitude(), 0);
    }
}
