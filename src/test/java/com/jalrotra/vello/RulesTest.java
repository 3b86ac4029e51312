/*
 * Checks the rules under the jobs with no screens or services involved. These are FFMpegTask's
 * trim command and time format, ClipMarker's derived times, Greet's sort order and parcels, and
 * BrowseAdapter's paging. Parcelable values are written to a Parcel, rewound and read back through
 * their CREATOR to compare fields.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrotra.vello.model.ClipMarker;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.BrowseAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The given rules the recording, trimming and feed jobs rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void trimCommandCopiesTheMarkedStretchIntoTheLastArgument() {
		// Inputs keep their order, and the times are milliseconds.
		FFMpegTask task = new FFMpegTask().addInputFile("a.mp4").addInputFile("b.mp4").setStartTime(1500)
				.setTotalTime(3723456).setOutputFile("out.mp4");
		task.trim();
		// 1500 ms gives 00:00:01.500. 3723456 ms is 1 h, 2 min, 3.456 s, so it gives 01:02:03.456.
		// Both streams are copied, not re-encoded.
		assertEquals(List.of("ffmpeg", "-i", "a.mp4", "-i", "b.mp4", "-ss", "00:00:01.500", "-t", "01:02:03.456",
				"-c:a", "copy", "-c:v", "copy", "out.mp4"), task.getCommands());
		// A clip begun within the recorder's start lag has a start below zero: no -ss, nor -t for 0.
		FFMpegTask whole = new FFMpegTask().addInputFile("a.mp4").setStartTime(-200).setOutputFile("out.mp4");
		whole.trim();
		assertEquals(List.of("ffmpeg", "-i", "a.mp4", "-c:a", "copy", "-c:v", "copy", "out.mp4"), whole.getCommands());
		// 59999 ms stays under a minute: 59.999 s.
		assertEquals("00:00:59.999", FFMpegTask.formatInterval(59999));
	}

	@Test
	public void clipMarkerTimesAreRelativeToTheRecordingAndSurviveParcels() {
		ClipMarker marker = new ClipMarker(5000, 8000);
		marker.setAbsoluteStartTime(1000);
		marker.setRecordingSessionParent(2);
		marker.setFrontCamera(true);
		// Duration is end minus start: 8000 - 5000 = 3000 ms.
		assertEquals(3000, marker.getDuration());
		assertEquals(3.315f, marker.getRelativeStartTime(), 1e-4f);
		// The relative times are in seconds, and they differ by the same 3 s as the duration.
		assertEquals(6.315f, marker.getRelativeEndTime(), 1e-4f);

		ClipMarker back = roundTrip(marker, ClipMarker.CREATOR);
		// toString covers the times, and the session parent and front camera flag are checked
		// separately.
		assertEquals(marker.toString(), back.toString());
		assertEquals(2, back.getRecordingSessionParent());
		assertTrue(back.isFrontCamera());
	}

	@Test
	public void greetsSortNewestFirstAndParcelTheirContributions() {
		Greet[] greets = greets(3);
		greets[0].setTimeUpdated("5");
		greets[1].setTimeUpdated("9");
		greets[2].setTimeUpdated("7");
		// The update times sort newest first: 5, 9, 7 become 9 7 5.
		Arrays.sort(greets);
		assertEquals("9 7 5", greets[0].getTimeUpdated() + " " + greets[1].getTimeUpdated() + " "
				+ greets[2].getTimeUpdated());

		Contribution contribution = new Contribution("c1");
		contribution.addClipMarkers(new ArrayList<>(List.of(new ClipMarker(5000, 8000))));
		greets[0].setId("g1");
		greets[0].addContribution(contribution);
		Greet back = roundTrip(greets[0], Greet.CREATOR);
		assertEquals("g1", back.getId());
		assertEquals("9", back.getTimeUpdated());
		assertEquals("c1", back.getLatestContributionId());
		// The contribution and its clip marker come back nested in the greet's parcel.
		assertEquals(3000, back.getLatestContribution().getClipMarkers().get(0).getDuration());
	}

	@Test
	public void feedPagesGrowUpToEveryVello() {
		BrowseAdapter adapter = new BrowseAdapter(activity, greets(13));
		// The feed shows pages of 10, so 13 greets start with 10 rows.
		assertEquals(10, adapter.getCount());
		// Showing row 7 of the first page grows the count to all 13 greets, not just another 10.
		adapter.getView(7, null, null);
		assertEquals(13, adapter.getCount());
		// A refill with 15 grows to all 15 once row 10 is shown. A refill with 4 shows just 4.
		adapter.refill(greets(15));
		adapter.getView(10, null, null);
		assertEquals(15, adapter.getCount());
		adapter.refill(greets(4));
		assertEquals(4, adapter.getCount());
	}

	private static Greet[] greets(int n) {
		Greet[] greets = new Greet[n];
		for (int i = 0; i < n; i++) {
			greets[i] = new Greet();
			// Each greet gets only an originator name.
			greets[i].setOriginatorName("Ann");
		}
		return greets;
	}

	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds so the creator reads from the first byte written.
		parcel.setDataPosition(0);
		T back = creator.createFromParcel(parcel);
		parcel.recycle();
		return back;
	}
}
