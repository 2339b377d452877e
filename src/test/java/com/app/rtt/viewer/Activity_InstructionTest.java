/*
 * Robolectric tests of the help screen. One test opens it from the main menu and taps each of its
 * four topics; each topic must open a dialog with the matching title, and Back must close that
 * dialog without finishing the screen. The other test starts the screen with a where_from extra of
 * 0 or 1. That topic's dialog must appear at once, and Back on it must finish the whole screen.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class Activity_InstructionTest {
	/**
	 * Reads the localized resource text so titles are compared with what the app shows, not with a
	 * literal.
	 */
	private static String title(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void eachTopicOpensItsHelpAndBackClosesOnlyTheHelp() {
		Activity_Instruction help = Ui.<Activity_Instruction>fromMenu(R.id.btn_info).get();
		// keys[i] is the preference key tapped and titles[i] the dialog title it must open, so
		// both arrays keep the same order.
		String[] keys = {"instr_signalling", "instr_viewer", "instr_offline_map", "instr_about"};
		int[] titles = {R.string.signalling_help_dlg_title, R.string.viewer_help_dlg_title,
			R.string.offlinemap_help_dlg_title, R.string.about};
		for (int i = 0; i < keys.length; i++) {
			Ui.click(help, keys[i]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(title(titles[i]), shadowOf(dialog).getTitle().toString());

			dialog.onBackPressed();
			// Idling the main looper runs the queued dismiss and finish work before the
			// assertions; without it the dialog could still report showing.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertFalse(help.isFinishing());
		}
	}

	@Test
	public void openedFromAScreenItsTopicShowsAtOnceAndBackClosesTheScreen() {
		int[] titles = {R.string.signalling_help_dlg_title, R.string.viewer_help_dlg_title};
		// where_from 0 must show the signalling topic and 1 the viewer topic, matching the order
		// of titles.
		for (int where_from = 0; where_from < titles.length; where_from++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Instruction.class).putExtra("where_from", where_from);
			Activity_Instruction help = Robolectric.buildActivity(Activity_Instruction.class, intent).setup().get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(title(titles[where_from]), shadowOf(dialog).getTitle().toString());

			dialog.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(help.isFinishing());
		}
	}
}
