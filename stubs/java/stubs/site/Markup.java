// Part of the stand-in manga site (MangaSite): the markup of one site engine, in which the stand-in serves
// its own manga. A markup is registered with one line in MangaSite.MARKUPS.
package stubs.site;

public interface Markup {
	/** Whether this markup answers requests for host and path. */
	boolean answers(String host, String path);

	/** The answer to a request (path with '//' collapsed, query or null); null when there is no such page (404). */
	MangaSite.Answer answer(MangaSite site, String host, String path, String query);
}
