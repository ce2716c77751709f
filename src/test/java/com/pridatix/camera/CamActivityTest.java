/*
 * Robolectric tests of CamActivity with two camera2 cameras (id 0 facing back, id 1 facing front),
 * an accelerometer, the camera permission, and the encoder surface shadowed by
 * ShadowSurfaceEncoder. start() stands in for the GL view by calling the renderer's surface
 * callbacks itself. Tests call onDrawFrame to move capture and recording states forward, using
 * glSync to wait for work the activity queued on the GL thread. Camera callbacks run when the
 * Camera2Preview background looper is idled, and saves are awaited by polling for the next started
 * activity.
 */
package com.pridatix.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import app.media.Camera1Source;
import app.media.Camera2Preview;
import app.media.NewProcess;
import app.media.VideoRecordRenderer;

import com.pridatix.camera.shadows.ShadowSurfaceEncoder;
import com.pridatix.facewarp.R;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen as the main screen starts it, on a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowSurfaceEncoder.class)
public class CamActivityTest {
	private Application app;
	private CameraManager manager;
	/**
	 * Kept so tests can pause, resume and destroy the activity that launch() built.
	 */
	private ActivityController<CamActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = app.getSystemService(CameraManager.class);
		// Both cameras report sensor orientation 90, continuous-video focus, the FULL hardware
		// level and the same sizes, so only facing tells them apart.
		addCamera("0", CameraMetadata.LENS_FACING_BACK);
		addCamera("1", CameraMetadata.LENS_FACING_FRONT);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Runs after the cameras are added and clears statics kept from earlier tests.
		NewProcess.start();
	}

	private void addCamera(String id, int facing) {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics s = Shadow.extract(c);
		s.set(CameraCharacteristics.LENS_FACING, facing);
		s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
		s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		// internal formats: 0x22 SurfaceTexture outputs, 0x21 JPEG
		for (int format : new int[] {0x22, ImageFormat.YUV_420_888, 0x21}) {
			// Each of the three formats offers 1920x1080, 1280x720 and 960x720.
			for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(960, 720)}) {
				map.addOutputSize(format, size);
			}
		}
		s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		shadowOf(manager).addCamera(id, c);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the GL thread has run what was queued before. */
	private static void glSync(CamActivity a) throws InterruptedException {
		// GLSurfaceView runs queued events in order, so when this latch counts down, every earlier
		// event has run. Waiting more than 5 s fails the test.
		CountDownLatch latch = new CountDownLatch(1);
		a.glView.queueEvent(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}

	private static VideoRecordRenderer renderer(CamActivity a) {
		// renderer and previewReady are private fields of the activity, read through reflection.
		return ReflectionHelpers.getField(a, "renderer");
	}

	private static boolean previewReady(CamActivity a) {
		return ReflectionHelpers.getField(a, "previewReady");
	}

	private CamActivity launch() {
		// setup() takes the activity through create, start and resume; idle then runs what those
		// steps posted.
		controller = Robolectric.buildActivity(CamActivity.class, new Intent(app, CamActivity.class)).setup();
		idle();
		return controller.get();
	}

	/** The GL surface comes up and reports its texture, as the view would on a device; the camera opens on its own thread. */
	private CamActivity start() {
		CamActivity a = launch();
		// The renderer does not read its GL arguments, so null is passed. 720x960 is the view size
		// handed to the engine.
		renderer(a).onSurfaceCreated(null, null);
		renderer(a).onSurfaceChanged(null, 720, 960);
		idle();
		// The camera opens through callbacks on its background looper, which are run here.
		idleCamera(a);
		return a;
	}

	private static void idleCamera(CamActivity a) {
		// Only a Camera2Preview with a background thread has a looper to run; the legacy source is
		// left alone.
		if (a.camera instanceof Camera2Preview && ((Camera2Preview) a.camera).backgroundThread != null) {
			shadowOf(((Camera2Preview) a.camera).backgroundThread.getLooper()).idle();
		}
	}

	/** The camera service when the camera permission was taken back: opening throws. */
	@Implements(CameraManager.class)
	public static class ShadowRefusingCameraManager extends ShadowCameraManager {
		@Override
		protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset) {
			throw new SecurityException("no camera permission");
		}
	}

	/** The save runs on its own thread, then opens the result screen. */
	private Intent nextStarted(CamActivity a) throws InterruptedException {
		// Up to 500 polls 10 ms apart, about 5 s in all. Each poll idles the main looper so posted
		// work can run between checks.
		for (int i = 0; i < 500; i++) {
			idle();
			Intent intent = shadowOf(a).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing started");
	}

	@Test
	public void previewStartsOnStoredFacing() {
		// useFront false picks the back camera, id 0. The size label shows the 960x720 preview
		// picked from the three sizes offered.
		app.getSharedPreferences("camPrefs", 0).edit().putBoolean("useFront", false).commit();
		CamActivity a = start();
		Camera2Preview camera = (Camera2Preview) a.camera;
		assertEquals("0", camera.cameraId);
		assertNotNull(camera.cameraDevice);
		assertTrue(previewReady(a));
		assertEquals("960 x 720", ((TextView) a.findViewById(R.id.img_size)).getText().toString());
	}

	/** A restart opens the camera on the camera's thread, while the main thread is busy. */
	@Test
	public void restartOpensCameraOffMainThread() {
		CamActivity a = start();
		// The device is open again only once the camera looper has been run.
		a.restartPreview();
		idleCamera(a);
		assertNotNull(((Camera2Preview) a.camera).cameraDevice);
	}

	@Test
	@Config(shadows = ShadowRefusingCameraManager.class)
	public void refusedOpenFinishesAndFreesCamera() {
		CamActivity a = start();
		// A refused open finishes the activity, and tryAcquire succeeding shows cameraLock was
		// given back.
		assertTrue(a.isFinishing());
		assertTrue(((Camera2Preview) a.camera).cameraLock.tryAcquire());
	}

	@Test
	public void aspectCyclesAndRestartsPreview() throws Exception {
		CamActivity a = start();
		View aspect = a.findViewById(R.id.aspect);
		// The first click gives 9:16 with a 1280-wide preview. The renderer's recording height
		// follows once the GL queue has run.
		aspect.performClick();
		idle();
		assertEquals("9:16", ((ConstraintLayout.LayoutParams) a.glView.getLayoutParams()).dimensionRatio);
		assertEquals(1280, a.camera.previewSize.width);
		assertTrue(previewReady(a));
		glSync(a);
		assertEquals(1280, renderer(a).height);
		// Two more clicks bring 3:4.
		aspect.performClick();
		idle();
		aspect.performClick();
		idle();
		assertEquals("3:4", ((ConstraintLayout.LayoutParams) a.glView.getLayoutParams()).dimensionRatio);
	}

	@Test
	public void switchCamera() {
		CamActivity a = start();
		// With no stored facing, the front camera, id 1, opens; the button switches to the back
		// camera.
		assertEquals("1", ((Camera2Preview) a.camera).cameraId);
		a.findViewById(R.id.camera).performClick();
		idle();
		assertEquals("0", ((Camera2Preview) a.camera).cameraId);
		assertFalse(a.camera.isFrontFacing());
		assertTrue(previewReady(a));
	}

	@Test
	public void modeSwitch() {
		CamActivity a = start();
		// Video mode sets mediaType 1, marks the video tab, shows the video shutter and keeps the
		// preview up.
		a.findViewById(R.id.video).performClick();
		idle();
		assertEquals(1, a.mediaType);
		assertTrue(a.findViewById(R.id.video).isSelected());
		assertFalse(a.findViewById(R.id.photo).isSelected());
		assertEquals(View.VISIBLE, a.findViewById(R.id.shoot_video).getVisibility());
		assertTrue(previewReady(a));
	}

	@Test
	public void shootPhotoOpensSavedPhoto() throws Exception {
		CamActivity a = start();
		// a frame as the camera's frame reader hands it on
		a.engine.frame2(ByteBuffer.allocateDirect(960 * 720), 960, 720, 960);
		// The click queues a photo request on the GL thread. After glSync, onDrawFrame sees state
		// 3 and saves.
		a.findViewById(R.id.shoot).performClick();
		glSync(a);
		VideoRecordRenderer r = renderer(a);
		r.onDrawFrame(null);
		Intent intent = nextStarted(a);
		assertEquals(SavedPhotoActivity.class.getName(), intent.getComponent().getClassName());
		// previewPath is the file the renderer saved to.
		assertEquals(r.outputPath, intent.getStringExtra("previewPath"));
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(intent.getStringExtra("uri")))) {
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the store entry holds a JPEG.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		// The save counter in userdata went from 0 to 1.
		assertEquals(1, app.getSharedPreferences("userdata", 0).getInt("saves", 0));
	}

	@Test
	public void recordVideoOpensSavedVideo() throws Exception {
		// A stored mediaType of 1 starts the screen in video mode, and RECORD_AUDIO lets the
		// microphone open.
		app.getSharedPreferences("camPrefs", 0).edit().putInt("mediaType", 1).commit();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The video encoder still holds a frame at the stop, and hands it on with its end of stream 50 ms later.
		byte[] lastFrame = "last video frame".getBytes(StandardCharsets.US_ASCII);
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
			if (!in.hasRemaining()) {
				LockSupport.parkNanos(50_000_000L);
				out.put(lastFrame);
			}
		}));
		CamActivity a = start();
		View shoot = a.findViewById(R.id.shoot);
		shoot.performClick();
		// The recording indicator shows as soon as the click is handled, before the GL thread
		// acts.
		assertEquals(View.VISIBLE, a.recView.getVisibility());
		glSync(a);
		VideoRecordRenderer r = renderer(a);
		// This draw handles state 3: prepareRecorder and startRecording leave state 4.
		r.onDrawFrame(null);
		assertEquals(4, r.state);
		// The microphone thread feeds the encoder on its own; frames go on until audio is written.
		for (int i = 0; i < 500 && r.encoder.lastAudioTimeUs < 0; i++) {
			r.onDrawFrame(null);
			Thread.sleep(10);
		}
		// The second click asks to stop. The draw after glSync records one more frame and then
		// stops.
		shoot.performClick();
		glSync(a);
		r.onDrawFrame(null);
		Intent intent = nextStarted(a);
		assertEquals(View.GONE, a.recView.getVisibility());
		assertEquals(SavedVideoActivity.class.getName(), intent.getComponent().getClassName());
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(intent.getStringExtra("uri")))) {
			// The held last frame is in the saved file, so stopping waited for the encoder to
			// drain it.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).contains("last video frame"));
		}
		// The recording's own file is gone once its content is in the store.
		assertFalse(new File(r.outputPath).exists());
	}

	@Test
	public void recordingShowsTimeAndStopsAtThreeMinutes() throws Exception {
		app.getSharedPreferences("camPrefs", 0).edit().putInt("mediaType", 1).commit();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		CamActivity a = start();
		a.findViewById(R.id.shoot).performClick();
		glSync(a);
		VideoRecordRenderer r = renderer(a);
		r.onDrawFrame(null);
		// The first draw starts recording and the second records a frame.
		r.onDrawFrame(null);
		assertEquals(4, r.state);
		// recStartTime is in milliseconds: moving it back 125000 makes 125 s, shown as 02:05 once
		// the frame callbacks post the text update.
		a.recStartTime -= 125_000;
		for (int i = 0; i < 5; i++) a.onFrameAvailable(r.surfaceTexture);
		idle();
		assertEquals("02:05 / 03:00", a.recText.getText().toString());
		// Moving the start back 180 s in nanoseconds puts the next draw past the limit, so it
		// stops and state returns to 1.
		r.recordStartNs -= 180_000_000_000L;
		r.onDrawFrame(null);
		assertEquals(1, r.state);
		nextStarted(a);
		assertEquals(View.GONE, a.recView.getVisibility());
	}

	@Test
	public void volumeKeysShootOnceReady() throws Exception {
		CamActivity a = launch();
		// Before the surface exists, the key is still consumed but no capture is queued, so state
		// stays 1.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		glSync(a);
		assertEquals(1, renderer(a).state);
		// Once the surface reports its texture, volume up queues a photo capture: state 3 with
		// recordMode 0.
		renderer(a).onSurfaceCreated(null, null);
		idle();
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		glSync(a);
		assertEquals(3, renderer(a).state);
		assertEquals(0, renderer(a).recordMode);
	}

	@Test
	public void cameraPermissionAskedThreeTimesThenError() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CamActivity a = launch();
		// The request, code 101, is made on launch and after each resume. No error dialog exists
		// after two resumes; the third resume shows dlgPermError, and cancelling it finishes the
		// activity.
		for (int i = 1; i < 3; i++) {
			assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
			controller.pause().resume();
			idle();
		}
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dlgPermError"));
		controller.pause().resume();
		idle();
		DialogFragment error = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dlgPermError");
		error.onCancel(error.getDialog());
		assertTrue(a.isFinishing());
	}

	@Test
	public void explanationThenRequest() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// With a rationale due, the explanation dialog comes first, and no request is made until
		// it is cancelled.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		CamActivity a = launch();
		assertNull(shadowOf(a).getLastRequestedPermission());
		DialogFragment explain = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dlgPermExplain");
		explain.onCancel(explain.getDialog());
		assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
	}

	@Test
	public void landscapeUnlessUprightOnPortraitDevice() {
		CamActivity a = launch();
		SensorManager sm = app.getSystemService(SensorManager.class);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity along x (device on its side) or mostly along z (lying flat) gives landscape;
		// gravity along y (upright) gives portrait.
		float[][] values = {{9.8f, 0f, 0f}, {0f, 9.8f, 0f}, {0.5f, 0.3f, 9.8f}};
		boolean[] landscape = {true, false, true};
		for (int i = 0; i < values.length; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values[i]).build());
			assertEquals(landscape[i], (boolean) ReflectionHelpers.getField(a, "landscape"));
		}
	}

	@Test
	public void legacyCameraUsesCamera1() {
		// With no camera2 cameras and one legacy front camera, the activity falls back to
		// Camera1Source.
		shadowOf(manager).removeCamera("0");
		shadowOf(manager).removeCamera("1");
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		CamActivity a = start();
		Camera1Source camera = (Camera1Source) a.camera;
		assertTrue(shadowOf(camera.camera).isPreviewing());
		assertTrue(previewReady(a));
		// After the callback gets the first buffer, that same buffer is queued again, so frames
		// reuse it.
		byte[] frame = shadowOf(camera.camera).getAddedCallbackBuffers().get(0);
		shadowOf(camera.camera).invokePreviewCallback(frame);
		assertSame(frame, shadowOf(camera.camera).getAddedCallbackBuffers().get(1));
	}

	@Test
	public void pauseReleasesCameraAndDestroySavesSettings() throws Exception {
		CamActivity a = start();
		a.findViewById(R.id.video).performClick();
		idle();
		// Pausing frees the camera device and sets renderer state 0; resuming sets state 1 on the
		// GL thread.
		controller.pause();
		assertNull(((Camera2Preview) a.camera).cameraDevice);
		assertEquals(0, renderer(a).state);
		controller.resume();
		glSync(a);
		assertEquals(1, renderer(a).state);
		controller.pause().stop().destroy();
		// Destroying stores video mode and the front camera, which opened by default here.
		assertEquals(1, app.getSharedPreferences("camPrefs", 0).getInt("mediaType", 0));
		assertTrue(app.getSharedPreferences("camPrefs", 0).getBoolean("useFront", false));
	}

	@Test
	public void noCameraFinishes() {
		// With no camera in either API, the activity finishes.
		shadowOf(manager).removeCamera("0");
		shadowOf(manager).removeCamera("1");
		ShadowCamera.clearCameraInfo();
		assertTrue(start().isFinishing());
	}

	@Test
	public void thumbPicksEffect() {
		CamActivity a = start();
		ViewGroup menu = a.findViewById(R.id.thumb_menu);
		// Clicking the sixth thumbnail selects effect 5, moves the selection from the first
		// thumbnail, and sets the engine shadow's mask to 5.
		menu.getChildAt(5).performClick();
		assertEquals(5, a.getSelectedIndex());
		assertTrue(menu.getChildAt(5).isSelected());
		assertFalse(menu.getChildAt(0).isSelected());
		assertEquals(5, (int) ReflectionHelpers.getField(Shadow.extract(a.engine), "mask"));
	}
}
