package org.welvovan.mangawatchman.parser.content;

/**
 * The supplementary content source (characters and the like) the application keeps as
 * ParserContent; nothing in the app asks it for anything yet.
 */
public class ParserContentMyAnimeList {
}
