/*
 * Builds a Robolectric activity, a ReactApplicationContext tied to a mocked CatalystInstance, a
 * ThemedReactContext on that activity and the KSY view manager taken from KSYPackage. Tests then
 * create views, set props and send commands through it. Each of those steps ends by draining the
 * main looper, so the streamer's posted listener callbacks have reached events before the test
 * reads them. close() must be called, through try-with-resources or an @After, because the static
 * mock of Arguments stays registered on the thread until then.
 */
package yunfei.reactnative.ksy;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the React Native host under Robolectric: RN's JNI bridge does not load on a JVM, so
 * Arguments.createMap() answers a JavaOnlyMap and a mocked CatalystInstance hands out an event
 * emitter that keeps each "topChange" event, as JS's onChange would get it.
 */
class Host implements AutoCloseable {

    /**
     * Filled in arrival order across all views of this host; tests clear it to index their own
     * events from 0.
     */
    final List<JavaOnlyMap> events = new ArrayList<>();
    final ReactApplicationContext appContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final Activity activity;
    final ThemedReactContext context;
    final KSYViewManager manager;
    /**
     * Active from construction until close; Mockito refuses a second static mock of the same class
     * on one thread, so a Host left open breaks the next one.
     */
    private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

    Host(String... granted) {
        // Each call answers a new map, so separate events never share one map.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        // Granted before any view exists, so views made later by this host find these permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        when(catalystInstance.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        when(catalystInstance.getJSModule(RCTEventEmitter.class)).thenReturn(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                System.out.println("view " + targetTag + " " + eventName + ": " + event);
                // The cast holds because every map in these tests comes from the mocked createMap
                // above or from JavaOnlyMap directly.
                events.add((JavaOnlyMap) event);
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        });
        appContext.initializeWithInstance(catalystInstance);
        // Makes this activity the context's current one, so permission requests from a view land
        // on it and tests can read them from its shadow.
        appContext.onHostResume(activity);
        context = new ThemedReactContext(appContext, activity);
        // Taken from the package, so the tests exercise the same manager the app registers.
        manager = (KSYViewManager) new KSYPackage().createViewManagers(appContext).get(0);
    }

    /** Makes a view as RN's UIManager does, under the given tag. */
    KSYView createView(int tag) {
        KSYView view = manager.createView(context, new JSResponderHandler());
        view.setId(tag);
        // Creating a view posts callbacks such as the preview-started info; draining lets them
        // arrive as events.
        idle();
        return view;
    }

    void setProps(KSYView view, Object... keysAndValues) {
        // Keys and values alternate; each key goes to the manager's setter for that prop, as a JS
        // prop update would.
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
        idle();
    }

    /** Sends a command by name, as UIManager.dispatchViewManagerCommand does. */
    void command(KSYView view, String name, Object... args) {
        System.out.println("command " + name);
        manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
        idle();
    }

    void idle() {
        // Runs only what is due now; delayed tasks, such as the next watermark tick, need idleFor
        // to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // Unregisters the static mock of Arguments.
        arguments.close();
    }
}
