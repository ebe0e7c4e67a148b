/*
 * Holds one manga's metadata, its genre set and its chapter list. The modify flag records whether
 * any setter has changed the item since setNoModify. Title, author and description setters pass
 * their input through getFromHtml. setMangaLink also recomputes hash, which createChapterItem
 * passes to each new chapter. Genres travel as comma-separated enum ordinals between getGenreLine
 * and setGenreLine. Chapter navigation works either on Chapters as stored (previous/next by id) or
 * on a sorted copy (next unread), and the static UseNatureSort flag, shared by every instance,
 * picks the ordering.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class BaseMangaItem {
	public static String TAG = "MangaItem";
	public long id = Long.MAX_VALUE;
	public long parserId;
	public String parserUri;
	public String ParserTitle = "";
	public String Tag = "";
	/**
	 * Set by every setter and by clearGenreList, and by addGenre only when it adds something; only
	 * setNoModify clears it, and assign leaves it as it is.
	 */
	protected boolean modify = false;
	public String Title = "";
	public String Author = "";
	public String Description = "";
	public String Directory = "";
	/** Local filename or link */
	public String ImageLink = "";
	protected String MangaLink = "";
	public String Uniq = "";
	public long StartDate = 0;
	public long LastUpdate = 0;
	public int Mature = 0;
	public int Rating = 0;
	public int Status = 0;
	/**
	 * Set only by setMangaLink through makeHash or copied by assign, so it stays null until then,
	 * and createChapterItem passes on whatever it holds.
	 */
	public String hash;
	public boolean ReadIsRightToLeft = true;

	public static final int MANGA_STATUS_UNKNOWN = 0; 
	public static final int MANGA_STATUS_ONGOING = 1;
	public static final int MANGA_STATUS_COMPLETE = 2;
	public static final int MANGA_STATUS_SINGLE = 3;
	public static final int MANGA_STATUS_LICENSED = 4;
	public static final int MANGA_STATUS_EMPTY = 5;
	
	public Boolean getModify() {
		return modify;
	}

	public void setNoModify() {
		modify = false;
	}

	public ArrayList<MangaGenre> GenreList = new ArrayList<MangaGenre>();
	/**
	 * Static, so switching it changes chapter order for every manga and every ChaptersComparator
	 * at once.
	 */
	public static boolean UseNatureSort = true;

	protected String getFromHtml(String value) {
		return ParserClass.htmlToText(value);
	}

	public BaseChapterItem createChapterItem() {
		return new BaseChapterItem(hash);
	}

	public void setTitle(String value) {
		// A null value is ignored and leaves modify unchanged.
		if (value != null) {
			Title = getFromHtml(value);
			modify = true;
		}
	}

	public void setAuthor(String value) {
		if (value != null) {
			Author = getFromHtml(value);
			// The check looks at the raw value, but brace removal runs on the already converted
			// text.
			if (value.contains("("))
				Author = GlobalStringUtils.removeBraces(Author, true).trim();
			modify = true;
		}

	}

	public void setDescription(String value) {
		if (value != null) {
			Description = getFromHtml(value);
			modify = true;
		}
	}

	public void setDirectory(String dir) {
		Directory = dir;
		modify = true;
	}

	public void setImageLink(String fileName) {
		ImageLink = fileName;
		modify = true;
	}

	public String getImageFile() {
		// Only for ParserSDCard is a non-http ImageLink used as the file path; otherwise the cover
		// is logo.jpg in Directory, which is joined with no separator and so must end with one.
		if (parserId==ParserSDCard.ID && !GlobalStringUtils.isEmpty(ImageLink) && !ImageLink.startsWith("http"))
			return ImageLink;
		else
			return Directory + "logo.jpg";
	}

	public String getMangaLink() {
		return MangaLink;
	}

	public void setMangaLink(String value) {
		MangaLink = value;
		// The value must not be null, because makeHash calls indexOf on it.
		hash = makeHash(value);
		modify = true;
	}

	public void setUniq(String uniq) {
		Uniq = uniq;
		modify = true;
	}

	public void setStartDate(Long value) {
		StartDate = value;
		modify = true;
	}

	public void setLastUpdate(Long value) {
		LastUpdate = value;
		modify = true;
	}

	public void setMature(Integer value) {
		Mature = value;
		modify = true;
	}
	

	public void setRating(Integer value) {
		Rating = value;
		modify = true;
	}

	public void setStatus(Integer value) {
		Status = value;
		modify = true;
	}
	
	public void setReadingIsRightToLeft(Boolean value){
		ReadIsRightToLeft = value;
		modify = true;
	}
	
	public String getGenreLine(){
		return getGenreStringFromList(GenreList);
	}

	public void setGenreLine(String value) {
		setGenresListFromStr(GenreList, value);
		modify = true;
	}
	
	/**
	 * Writes genre ordinals, not names: [Action, Comedy] gives "0,3" and an empty list gives "".
	 * Inserting or reordering MangaGenre constants therefore changes the meaning of stored
	 * strings.
	 */
	public static String getGenreStringFromList(ArrayList<MangaGenre> list){
		StringBuilder sb = new StringBuilder();
		for (MangaGenre g : list) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(String.valueOf(g.ordinal()));
		}
		return sb.toString();
	}

	/**
	 * Clears the list first. "" splits into one empty part that fails parsing, leaving the list
	 * empty. "3,x,3,99" yields only Comedy, because non-numbers, out-of-range indexes and repeats
	 * are dropped. A null value throws.
	 */
	public static void setGenresListFromStr(ArrayList<MangaGenre> list, String value) {
		list.clear();
		String[] arr = value.split(",");
		MangaGenre g;
		for (String str : arr) {
			g = getMangaGenreFromString(str);
			if (g != null && !list.contains(g))
				list.add(g);
		}
	}

	public void clearGenreList() {
		GenreList.clear();
		modify = true;
	}

	public void addGenre(MangaGenre genre) {
		if (genre == null)
			return;
		// The indexOf check keeps genres unique and leaves modify untouched when the genre is
		// already present.
		if (GenreList.indexOf(genre) < 0) {
			GenreList.add(genre);
			modify = true;
		}
	}

	public MangaGenre getGenreItem(int index) {
		return GenreList.get(index);
	}

	public boolean containGenre(MangaGenre genre) {
		return GenreList.indexOf(genre) >= 0;
	}

	public BaseChapterItem getChapterById(long id) {
		for (BaseChapterItem item : Chapters) {
			if (item.id == id)
				return item;
		}
		return null;
	}
	
	/**
	 * Sorts a copy, so Chapters keeps its order. With startChapter null it returns the first
	 * unread chapter in sort order. Otherwise it returns the first unread chapter after the one
	 * whose linkDir matches, since startChapter is cleared only after that chapter is checked. If
	 * no chapter matches, it returns null.
	 */
	public BaseChapterItem getNextUnread(BaseChapterItem startChapter) {
		ArrayList<BaseChapterItem> tempList = new ArrayList<BaseChapterItem>(); 
		tempList.addAll(Chapters);
		Collections.sort(tempList, new ChaptersComparator());
		BaseChapterItem ch;
		for (int i = 0; i< tempList.size(); i++){
			ch = tempList.get(i);
			if (!ch.isRead && startChapter==null)
				return ch;
			if (startChapter!=null && ch.linkDir.equals(startChapter.linkDir))
				startChapter = null;
		}
		return null;
	}

	public int NewChapterCount() {
		return newChapterCount;
	}

	public int newChapterCount = 0;

	public void assign(BaseMangaItem manga) {
		// Copies identity, metadata and genres. ParserTitle, Tag, Chapters and newChapterCount
		// keep their own values, and GenreList is refilled rather than shared.
		if (manga == null)
			return;
		id = manga.id;
		parserId = manga.parserId;
		parserUri = manga.parserUri;

		Title = manga.Title;
		Author = manga.Author;
		Description = manga.Description;
		Directory = manga.Directory;
		MangaLink = manga.MangaLink;
		StartDate = manga.StartDate;
		LastUpdate = manga.LastUpdate;
		Mature = manga.Mature;
		Rating = manga.Rating;
		Status = manga.Status;
		Uniq = manga.Uniq;
		ImageLink = manga.ImageLink;
		hash = manga.hash;
		ReadIsRightToLeft = manga.ReadIsRightToLeft;

		GenreList.clear();
		GenreList.addAll(manga.GenreList);
	}

	public void Remove() {
		//remove files
		File dir = new File(Directory);
		// Deletes the Directory tree on disk; the fields and Chapters of this object stay as they
		// are.
		GlobalFilesUtils.deleteDirectory(dir);
	}

	public ArrayList<BaseChapterItem> Chapters = new ArrayList<BaseChapterItem>();

	public boolean HasChapter(String title) {
		for (BaseChapterItem item : Chapters) {
			// Exact, case-sensitive title match.
			if (item.title.equals(title))
				return true;
		}
		return false;
	}

	public BaseChapterItem getChapterBy(String title, String link, String dir) {
		// title takes no part in the match; only link or dir decide.
		return getChapterFromList(Chapters, link, dir);
	}

	private int getChapterIndex(long chapterId) {
		for (int i = 0; i < Chapters.size(); i++) {
			BaseChapterItem item = Chapters.get(i);
			if (item.id == chapterId)
				return i;
		}
		return -1;
	}

	public BaseChapterItem getPrevChapter(long chapterId) {
		// Uses Chapters in its current order, so SortChapters must run first if neighbours should
		// follow title or date order. Returns null for the first chapter or an unknown id.
		int pos = getChapterIndex(chapterId);
		if (pos <= 0)
			return null;
		return Chapters.get(pos - 1);
	}

	public BaseChapterItem getNextChapter(long chapterId) {
		int pos = getChapterIndex(chapterId);
		if (pos < 0 || (pos + 1) >= Chapters.size())
			return null;
		return Chapters.get(pos + 1);
	}

	/**
	 * One shared instance is enough because compare reads UseNatureSort on every call.
	 */
	private static final ChaptersComparator chaptersComparator = new ChaptersComparator();
	
	public void SortChapters() {
		Collections.sort(Chapters, chaptersComparator);
	}

	public static class ChaptersComparator implements Comparator<BaseChapterItem> {
		@Override
		public int compare(BaseChapterItem item1, BaseChapterItem item2) {
			
			int res;
			// Natural mode compares titles through AlphanumComparator; otherwise chapters are
			// ordered by date ascending.
			if (UseNatureSort)
				res = AlphanumComparator.compareStrings(item1.title, item2.title);
			else {
				Long i1 = item1.date;
				Long i2 = item2.date;
				res = i1.compareTo(i2);
				
			}
			return res;
			
		}
	}

	public static enum MangaGenre {
		Action, Adult, Adventure, Comedy, Doujinshi, Drama, Ecchi, Fantasy, GenderBender, Harem, Historical, Horror, Josei, Magic, MartialArts, Mecha, Mystery, OneShot, Psychological, Romance, SchoolLife, SciFi, Seinen, Shoujo, ShoujoAi, Shounen, ShounenAi, SliceOfLife, Sports, Supernatural, Tragedy, Yaoi, Yuri;
	};

	public static BaseChapterItem getChapterFromList(ArrayList<BaseChapterItem> list, String link, String dir) {
		// dir goes through addPathSlash before it is compared with storeDir; the first chapter
		// whose linkDir equals link or whose storeDir equals that value wins.
		String _dir = GlobalLinksUtils.addPathSlash(dir);
		for (BaseChapterItem item : list) {
			if (item.linkDir.equals(link) || item.storeDir.equals(_dir))
				return item;
		}
		return null;
	}
	
	public static BaseChapterItem getChapterWithChangedUri(ArrayList<BaseChapterItem> list, String link, String title) {
		// Finds a chapter with the same title but a different link, that is, one whose address
		// changed.
		for (BaseChapterItem item : list) {
			if (item.title.equals(title) && !item.linkDir.equals(link))
				return item;
		}
		return null;
	}


	public static MangaGenre getMangaGenreFromString(String value) {
		// Only numeric ordinals are accepted: " 2 " gives Adventure, while "Action" or "-1" give
		// null. Lowercasing has no effect on digits. A null value throws.
		String _value = value.toLowerCase().trim();
		MangaGenre result = null;

		try {
			int pos = Integer.parseInt(_value);
			if ((pos >= 0) && (pos < MangaGenre.values().length))
				result = MangaGenre.values()[pos];
		} catch (NumberFormatException ex) {
			// not a numeric genre index
		}

		return result;
	}

	// Hashes the host without its last domain part plus the path
	public static String makeHash(String link) {
		int sep = link.indexOf("://");
		if (sep < 0)
			return GlobalStringUtils.md5Hex(link);
		int start = sep + 3;
		sep = link.indexOf('/', start);
		if (sep < 0)
			return GlobalStringUtils.md5Hex(link);
		
		String res = "";
		// If the host has no dot after start, only the path is hashed.
		int sepDot = link.lastIndexOf('.', sep);
		if (sepDot>start)
			res = link.substring(start, sepDot)+link.substring(sep);
		else
			res = link.substring(sep);
		
		// Doubled slashes are collapsed before hashing, so "//" inside the path does not change
		// the hash.
		if (res.contains("//"))
			res = res.replace("//", "/");
		return GlobalStringUtils.md5Hex(res);
	}
}
