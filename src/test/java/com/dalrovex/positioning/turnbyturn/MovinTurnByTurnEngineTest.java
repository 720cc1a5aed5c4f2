/*
 * Checks that the turn-by-turn engine, built on a trigger engine and on map-1 from a StubCloud,
 * answers a scan with the stored position of a turn-by-turn beacon rather than that of the nearest
 * beacon. The listener only collects positions. The cloud is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.dalrovex.positioning.turnbyturn;

import static com.dalrovex.SdkTestSupport.initializedWithCloud;
import static com.dalrovex.SdkTestSupport.scanUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.SdkTestSupport.Advert;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.http.loaders.MapLoader;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.stubs.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovinTurnByTurnEngineTest {

    static final UUID UUID_1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    @Test
    public void triggeredTurnByTurnBeaconGivesItsStoredPosition() throws Exception {
        StubCloud cloud = initializedWithCloud();
        try {
            // The trigger engine comes from MovinSDK once initializedWithCloud has run, and the
            // map is loaded synchronously without children.
            MovinTurnByTurnEngine engine = new MovinTurnByTurnEngine(MovinSDK.createTriggerEngine(),
                    MapLoader.loadMap("map-1", false, false));
            List<FloorPosition> positions = new CopyOnWriteArrayList<>();
            engine.addPositioningListener(new MovinPositioningListener() {
                @Override
                public void updatedPosition(FloorPosition floorPosition) {
                    positions.add(floorPosition);
                }

                @Override
                public void lostConnection() {
                }

                @Override
                public void unknownLocation() {
                }
            });
            engine.start();

            // beacon 2/1 is nearest but no turn-by-turn beacon; beacon 1/1 is one, on floor 0
            Advert nearest = new Advert("00:00:00:00:00:03", UUID_1, 2, 1, -50);
            // The -50 on the nearest beacon against -59 here is what makes the other beacon the
            // nearest one.
            Advert turnByTurn = new Advert("00:00:00:00:00:01", UUID_1, 1, 1, -59);
            assertTrue(scanUntil(() -> !positions.isEmpty(), 10000, nearest, turnByTurn));
            engine.stop();

            // Exactly one position is expected: floor 0, at the turn-by-turn beacon's stored
            // 51.441, 5.469, as loaded from map-1.
            FloorPosition position = positions.get(0);
            assertEquals(0f, position.floor, 0f);
            assertEquals(51.441, position.position.lat, 1e-9);
            assertEquals(5.469, position.position.lng, 1e-9);
            assertEquals(1, positions.size());
        } finally {
            cloud.stop();
        }
    }
}
