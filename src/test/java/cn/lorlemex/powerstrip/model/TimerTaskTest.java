/*
 * Checks how TimerTask turns a list of TimerTaskLocal timers into the strip's Timer JSON and back,
 * and how TimerTaskLocal renders times, repeat days and delays as text. Each field of the JSON
 * holds one slot per timer, separated by ";": a d slot for the delay timer comes first, then w
 * slots for plan timers. The tests build timers with plan() or directly, generate or parse the
 * JSON, and compare the slots and the parsed fields.
 */
package cn.lorlemex.powerstrip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.lorlemex.utils.TimerUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timer JSON sent to the strip's Timer parameter and the timer texts shown for it (jobs A9, A10, A21). */
@RunWith(RobolectricTestRunner.class)
public class TimerTaskTest {

	/**
	 * On and off are seconds after midnight, with -1 meaning that action is not set. Weekday is a
	 * string of day digits such as "135".
	 */
	private static TimerTaskLocal plan(long on, long off, String weekday) {
		TimerTaskLocal t = new TimerTaskLocal(16);
		t.onTimeSecond = on;
		t.offTimeSecond = off;
		t.weekday = weekday;
		return t;
	}

	@Test
	public void planAndDelayTimersRoundTripThroughTheJson() {
		TimerTaskLocal delay = new TimerTaskLocal(5);
		delay.onTimeSecond = 600;
		// The list gives the plan timer first, but the delay goes into the leading d slot. So on
		// becomes d600;w28800 (8*3600). The delay has no off time, so off becomes d-1;w79200
		// (22*3600).
		String json = TimerTask.genTimerJsonStr(Arrays.asList(plan(8 * 3600, 22 * 3600, "135"), delay));
		assertTrue(json, json.contains("\"on\":\"d600;w28800\"") && json.contains("\"off\":\"d-1;w79200\""));

		// Parsing returns the delay timer first and keeps its timestamp. The plan timer comes
		// after it and gets id "1".
		List<TimerTaskLocal> parsed = TimerTask.parseTimerLocalList(json);
		assertEquals(2, parsed.size());
		assertTrue(parsed.get(0).isDelayTimer());
		assertEquals(600, parsed.get(0).onTimeSecond);
		assertEquals(delay.timeStampSeconds, parsed.get(0).timeStampSeconds);
		assertEquals("1", parsed.get(1).id);
		assertEquals("135", parsed.get(1).weekday);
		assertEquals(79200, parsed.get(1).offTimeSecond);
	}

	@Test
	public void withoutDelayTimerTheEmptySlotKeepsPlanTimersAtIndexOne() {
		// With no delay timer, the d slot is still written as d-1 and marked off by the leading 0
		// in enable. The plan timer therefore keeps slot 1 and parses back with id "1".
		String json = TimerTask.genTimerJsonStr(Arrays.asList(plan(3600, -1, "8")));
		assertTrue(json, json.contains("\"on\":\"d-1;w3600\"") && json.contains("\"enable\":\"0;1\""));
		List<TimerTaskLocal> parsed = TimerTask.parseTimerLocalList(json);
		assertEquals(1, parsed.size());
		assertEquals("1", parsed.get(0).id);
		assertEquals(-1, parsed.get(0).offTimeSecond);
	}

	@Test
	public void timerTextsPadHoursAndNameTheDays() {
		// The on time is 9*3600+5*60 = 32700 seconds, which is shown zero-padded as 09:05.
		TimerTaskLocal t = plan(9 * 3600 + 5 * 60, 21 * 3600, "135");
		assertEquals("09:05", t.getOnTime());
		assertEquals("09:05", t.getPlanTimeStr(t.onTimeSecond));
		assertEquals("21:00", t.getPlanTimeStr(t.offTimeSecond));
		assertEquals("周一、三、五重复", t.getRepeatStr());
		TimerTaskLocal delay = new TimerTaskLocal(5);
		// 5400 seconds splits into 1 hour and 30 minutes, shown with the hour and minute units.
		delay.offTimeSecond = 5400;
		assertEquals("1小时:30分钟", delay.getDelayTimeStr());
	}

	@Test
	public void nextTimesOfAPlanTimerAndWhenItTakesEffect() {
		// a plan timer with one action has no next time for the other
		assertEquals(-1, plan(-1, 22 * 3600, "8").getNextOnTimeMills());
		// When the action's seconds are -1, the next time for it is -1.
		assertEquals(-1, plan(8 * 3600, -1, "8").getNextOffTimeMills());

		// repeating on the weekday 30 hours from now: it takes effect tomorrow
		Calendar now = Calendar.getInstance();
		// This is the current time of day in seconds plus 30 hours, so it falls between 108000 and
		// 194399. At 10:00, for example, it is 36000+108000 = 144000.
		long at = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND) + 30 * 3600;
		// at / 86400 is the number of whole days crossed (1 or 2), and it is added to today's
		// weekday. The -1, %7, +1 keep the result in 1..7, so day 7 plus 1 gives (7+1-1)%7+1 = 1.
		// at % 86400 is then the time of day, such as 57600 (16:00) for the 10:00 case.
		int day = (TimerUtil.daySysToLocal(now.get(Calendar.DAY_OF_WEEK)) + (int) (at / 86400) - 1) % 7 + 1;
		assertEquals("明天生效", plan(at % 86400, -1, "" + day).getExecuteTimeStr());
	}
}
