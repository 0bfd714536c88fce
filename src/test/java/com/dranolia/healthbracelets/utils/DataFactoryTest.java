/*
 * Feeds hand-built bracelet packets to DataFactory and checks both the rows it stores through
 * DatabaseHelper and the packets it passes to an ISyncService that only records copies. Live and
 * history packets are read by separate methods, with the same fields one byte apart. A mode byte
 * at the end chooses step or sleep, and out-of-range hours or unknown modes store and forward
 * nothing. The personal-info and date-time bytes the app writes to the bracelet are checked as
 * well.
 */
package com.dranolia.healthbracelets.utils;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The packet and storage rules that live and history data rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataFactoryTest {

	DatabaseHelper db;
	final List<int[]> received = new ArrayList<int[]>();
	/**
	 * Only onReceive is overridden, and it clones each packet so the record stays as delivered.
	 */
	ISyncService service = new ISyncService.Default() {
		@Override
		public void onReceive(int[] data, int type) {
			received.add(data.clone());
		}
	};
	/**
	 * Per-hour working arrays the parser is given, 24 hours of 16 slots, reused across the calls
	 * in one test.
	 */
	int[][] steps = new int[24][16], sleeps = new int[24][16];

	@Before
	public void emptyDatabase() {
		// Deleting the database file by name first gives each test empty tables.
		new File(DatabaseHelper.DATABASE_NAME).delete();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	int stored(String table, String time, String column) {
		Cursor c = db.query("time", time, table);
		// -1 marks a missing row, so it can be told apart from a stored zero.
		int v = c.moveToFirst() ? c.getInt(c.getColumnIndex(column)) : -1;
		c.close();
		return v;
	}

	@Test
	public void stepCountsReadUnsignedLittleEndianAndKeepTheLarger() {
		// count 0x0380FF = 229631, calorie 0x01F4 = 500: bytes above 127 are negative in Java.
		byte[] b = {0, (byte) 0xFF, (byte) 0x80, 3, (byte) 0xF4, 1, 30, 0, 10, 5, 26, 3, 7, 0, 1};
		// After the counts come hour 10 at index 8 and the year, month and day bytes at 10 to 12,
		// which form the stored key. The last byte, 1, marks a step packet.
		DataFactory.analysisStepData(b, steps, sleeps, db, service);
		assertEquals(229631, stored("step", "2026-3-7 10", "step"));
		assertEquals(500, stored("step", "2026-3-7 10", "calorie"));

		// Same hour with a count of 100: the stored count stays the larger 229631, but the packet
		// still reaches the service as the second record, with 100 in slot 0.
		byte[] lower = {0, 100, 0, 0, 10, 0, 1, 0, 10, 6, 26, 3, 7, 0, 1};
		DataFactory.analysisStepData(lower, steps, sleeps, db, service);
		assertEquals(229631, stored("step", "2026-3-7 10", "step"));
		assertEquals(2, received.size());
		assertEquals(100, received.get(1)[0]);
	}

	@Test
	public void sleepPairsSplitIntoNibbles() {
		// sport: ten 5, all 3 + 2 * 16 = 35; shallow: ten 0, all 15 + 16 = 31; deep: ten 9, all 0x0A + 0 = 10.
		// State 5 after the minute; mode 2 last.
		byte[] b = {0, 0x35, 2, (byte) 0xF0, 1, (byte) 0xA9, 0, 23, 30, 5, 26, 3, 7, 0, 2};
		DataFactory.analysisStepData(b, steps, sleeps, db, service);
		assertEquals(5, stored("sleep", "2026-3-7 23", "sport_ten"));
		assertEquals(35, stored("sleep", "2026-3-7 23", "sport_all"));
		assertEquals(31, stored("sleep", "2026-3-7 23", "shallow_all"));
		assertEquals(9, stored("sleep", "2026-3-7 23", "deep_ten"));
		assertEquals(10, stored("sleep", "2026-3-7 23", "deep_all"));
		assertEquals(5, stored("sleep", "2026-3-7 23", "state"));
	}

	@Test
	public void hoursOutsideTheDayAndOtherModesAreDropped() {
		// Hour 24 and hour 0xF0, which is -16 when the byte is read signed, both fall outside
		// 0..23. The history sleep packet carries hour 24 one byte earlier, and mode 3 is neither
		// step nor sleep.
		byte[] step24 = {0, 1, 0, 0, 1, 0, 1, 0, 24, 5, 26, 3, 7, 0, 1};
		byte[] stepNegative = {0, 1, 0, 0, 1, 0, 1, 0, (byte) 0xF0, 5, 26, 3, 7, 0, 1};
		byte[] historySleep24 = {0, 0, 0, 0, 0, 0, 24, 5, 26, 3, 7, 0, 0, 2};
		byte[] otherMode = {0, 1, 0, 0, 1, 0, 1, 0, 9, 5, 26, 3, 7, 0, 3};
		DataFactory.analysisStepData(step24, steps, sleeps, db, service);
		DataFactory.analysisStepData(stepNegative, steps, sleeps, db, service);
		DataFactory.analysisHistoryData(historySleep24, steps, sleeps, db, service);
		DataFactory.analysisStepData(otherMode, steps, sleeps, db, service);
		assertEquals(0, received.size());
		Cursor c = db.query("step");
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void historyPacketsSitOneByteEarlier() {
		// History step layout: the count comes from bytes 0 to 2, 0x88 + 0x13 * 256 = 5000.
		// Calorie 100 is at 3, hour 21 at 7, the date at 9 to 11 and mode 1 at 13, each one place
		// before its live position.
		byte[] step = {(byte) 0x88, 0x13, 0, 100, 0, 20, 0, 21, 40, 26, 3, 6, 0, 1};
		DataFactory.analysisHistoryData(step, steps, sleeps, db, service);
		assertEquals(5000, stored("step", "2026-3-6 21", "step"));
		assertEquals(100, stored("step", "2026-3-6 21", "calorie"));
	}

	@Test
	public void personalInfoBytesReadBackToTheSameUser() {
		User user = new User();
		user.setSex(1);
		user.setAge(40);
		user.setWeight(300);
		user.setStepLength(75);
		user.setHeight(200);
		user.setTarget(10000);
		byte[] info = DataFactory.getPersionalInfo(user);
		assertEquals(16, info.length);
		// Weight 300 is 44 + 1 * 256, low byte first. Height 200 only fits as an unsigned byte,
		// and target 10000 is 16 + 39 * 256. The sixteen bytes read back into the same user, and a
		// null user gives null.
		assertArrayEquals(new byte[]{1, 40, 44, 1, 75, (byte) 200, 16, 39, 0}, java.util.Arrays.copyOf(info, 9));

		User back = new User();
		DataFactory.analysisPersonalInfo(info, back);
		assertEquals(1, back.getSex());
		assertEquals(40, back.getAge());
		assertEquals(300, back.getWeight());
		assertEquals(75, back.getStepLength());
		assertEquals(200, back.getHeight());
		assertEquals(10000, back.getTarget());
		assertEquals(null, DataFactory.getPersionalInfo(null));
	}

	@Test
	public void dateTimeIsYearLowHighThenMonthToSecond() {
		Calendar before = Calendar.getInstance();
		byte[] t = DataFactory.getDateTime();
		assertEquals(7, t.length);
		// The year is the low byte, masked to read as unsigned, plus the high byte times 256. The
		// clock fields are only range-checked, because the call may run a moment after before was
		// taken.
		assertEquals(before.get(Calendar.YEAR), (t[0] & 0xff) + t[1] * 256);
		assertEquals(before.get(Calendar.MONTH) + 1, t[2]);
		assertEquals(before.get(Calendar.DAY_OF_MONTH), t[3]);
		assertTrue(t[4] >= 0 && t[4] < 24 && t[5] >= 0 && t[5] < 60 && t[6] >= 0 && t[6] < 60);
	}
}
