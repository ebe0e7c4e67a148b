/*
 * Tests the character detail screen. One test inserts a character row straight into t_character
 * and opens the screen with its id and a manga title. It then waits for the name, an action bar
 * title of the form "manga - character", the summary with its markup rendered, and the cover
 * drawable. The other test opens the screen with no char_id and expects it to be finishing right
 * after setup.
 */
package org.welvovan.mangawatchman.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvovan.mangawatchman.AppTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class CharInfoActivityTest {
	@Test
	public void aCharacterPageOpens() throws Exception {
		AppTestSupport.startSite();
		ApplicationEx app = app();
		ContentValues values = new ContentValues();
		values.put("name", "Rin");
		values.put("summary", "<b>Keeper</b> of the lantern");
		values.put("cover", "http://www.mangaeden.com/covers/lantern-keeper.png");
		values.put("file", ApplicationEx.CharsDir + "rin.png");
		values.put("link", "http://www.mangaeden.com/character/rin");
		values.put("manga_id", "1");
		// The row id that insert returns becomes the char_id extra.
		long id = app.DBAdapter.db.insert("t_character", null, values);

		final CharInfoActivity activity = Robolectric.buildActivity(CharInfoActivity.class,
				new Intent().putExtra("char_id", id).putExtra("manga_title", "Lantern Keeper")).setup().get();
		final TextView name = (TextView) activity.findViewById(R.id.char_info_name);
		// The screen fills its views off the main thread, so the test polls for the name instead
		// of asserting right after setup.
		CloudTestSupport.waitUntil("screen", () -> "Rin".equals(name.getText().toString()));
		assertEquals("Lantern Keeper - Rin", activity.getSupportActionBar().getTitle());
		// The stored summary "<b>Keeper</b> of the lantern" must show as plain "Keeper of the
		// lantern", with the tags rendered rather than printed.
		assertEquals("Keeper of the lantern", ((TextView) activity.findViewById(R.id.char_info_description)).getText().toString());
		ImageView image = (ImageView) activity.findViewById(R.id.char_info_image);
		CloudTestSupport.waitUntil("screen", () -> image.getDrawable() != null);
	}

	@Test
	public void withoutACharacterTheScreenCloses() {
		assertTrue(Robolectric.buildActivity(CharInfoActivity.class, new Intent()).setup().get().isFinishing());
	}
}
