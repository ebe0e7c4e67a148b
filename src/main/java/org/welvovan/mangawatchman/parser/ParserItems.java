/*
 * Holds the app's whole set of parsers as one list. init adds the local-storage and cloud parsers,
 * then the built-in site parsers, then any extension parsers stored in the database. addExtension
 * and removeParser keep the database, this list and the manga loaded in app.globalData in step,
 * and notify parserDataSetObservable after each change. The lookup methods map between a parser's
 * local numeric id and its global URI by a linear scan. The first match in list order wins, so
 * built-in parsers, added first, come before extensions.
 */
package org.welvovan.mangawatchman.parser;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

public class ParserItems extends ArrayList<ParserClass> {

    /**
     * Time of the last addExtension call in milliseconds, 0 until one is made; static, so shared
     * by every instance.
     */
    static public long LastExtentionAdded = 0;

    ApplicationEx app;

    public ParserItems(ApplicationEx app){
        this.app = app;
        // the parsers read their catalogue dumps from the app's assets
        ParserClass.context = app;
    }

    public void init(){

        // These three parsers are kept in app fields as well as in this list.
        app.sdcardParser = new ParserSDCard(app.getString(R.string.sdcard_title), R.drawable.sdcard, ApplicationEx.ZipDir);
        app.dropboxParser = new DropboxParser2(app, R.drawable.dropbox);
        app.yandexDiskParser = new YandexDiskParser2(app, R.drawable.yandex_disk);

        add(app.sdcardParser);
        add(app.dropboxParser);
        add(app.yandexDiskParser);
        add(new ParserMangaFox(R.drawable.mangafox));
        add(new ParserMangaReader(R.drawable.mangareader));
        add(new MangaPandaParser(R.drawable.mangapanda));
        add(new ParserOurManga(R.drawable.ourmanga));
        add(new ParserGoodManga(R.drawable.goodmanga));
        add(new ParserMangaAccess(R.drawable.starkana));
        add(new ParserBatoto(R.drawable.batoto));
        add(new MangaStreamParser(R.drawable.mangastream));
        add(new ParserAnimeA(R.drawable.animea));
        add(new ParserMangaHere(R.drawable.mangahere));
        // This parser is given 0 as its image id where the others get a drawable.
        add(new MyTakoyakiParser(0));
        add(new ParserHbrowser(R.drawable.hbrowse));
        add(new ParserMangaEdenEn(R.drawable.mangaeden));
        add(new ParserHentaiParadEn(R.drawable.mangaeden));
        add(new ParserMangaEdenIt(R.drawable.mangaeden));
        add(new ParserItaScan(R.drawable.itascan));
        add(new ParserManga24(R.drawable.manga24));
        add(new ParserReadManga(R.drawable.readmanga));
        add(new ParserAdultManga(R.drawable.adultmanga));
        add(new ParserAllHentai(R.drawable.allhentai));
        add(new MangachanParser(R.drawable.mangachan));
        add(new ParserAnimeStory(R.drawable.animestory));
        add(new ParserSubmanga(R.drawable.submanga));
        add(new PunchMangasParser(R.drawable.mangareader_com_br));
        add(new CentralDeMangasParser(R.drawable.centraldemangas));
        add(new ParserMeinManga(R.drawable.meinmanga));
        add(new MangaTubeParser(R.drawable.mangatube));
        add(new ParserMangaAr(R.drawable.manga_ar));
        add(new ParserTurkcraft(R.drawable.turkcraft));
        add(new ParserBacaManga(R.drawable.bacamanga));
        add(new ParserManga24h(R.drawable.manga24h));
        add(new NarutoKunHuParser(R.drawable.naruto_kun_hu));


         // Extensions are loaded last, after every built-in parser is in the list.
         loadExtentionsFromDb();
    }

    public void loadExtentionsFromDb(){
        ParserClass parser;
        Cursor c = app.DBAdapter.getAllParsers();
        try
        {
            // An empty table leaves the list unchanged; the cursor is closed in finally even if a
            // row fails to load.
            if(c.moveToFirst()){
                do{
                    parser = loadFromDb(c);
                    if(parser!=null)
                        add(parser);
                }while (c.moveToNext());
            }
        }
        finally {
            DBAdapter.closeCursor(c);
        }
    }

    public void addExtension(ExtensionParser p){
        // loadFromDb reads the stored row back by column position, not by these keys.
        ContentValues values = new ContentValues();
        values.put("uri",p.contentUri);
        values.put("parser_id", p.parserId);
        values.put("title", p.title);
        values.put("catalog", p.catalog);
        values.put("folder", p.folderName);
        values.put("logo", p.logo);
        values.put("is_mature", p.isAdultContent ? 1 : 0);
        values.put("lang", p.getLanguage());
        values.put("prefs", p.prefs);
        values.put("email", p.email);
        // insertParser's result replaces p.id; loadFromDb later reads that id from column 0.
        p.id = app.DBAdapter.insertParser(p.id, values);

        // Recorded before the parser is added and observers are notified.
        LastExtentionAdded = System.currentTimeMillis();
        add(p);
        app.globalData.parserDataSetObservable.notifyChanged();
    }

    public void removeParser(ParserClass p){
        //Удаляем парсер
        app.DBAdapter.db.delete("t_parsers" , "parser_id=" + p.parserId, null);
        //Находим все мангу этого парсера
        Cursor c = app.DBAdapter.db.query("t_manga", new String[]{"_id"},
                "parser_id=" + p.parserId, null, null, null, null);
        MangaItem mangaItem;
        long mangaId;
        try
        {
            // Only manga found in app.globalData are removed, both from memory and from the
            // database; rows with no item in memory stay in t_manga.
            if(c.moveToFirst() ){
                do{
                    mangaId = c.getLong(0);
                    mangaItem = app.globalData.getMangaById(mangaId);
                    if(mangaItem != null){
                        app.globalData.removeManga(mangaItem);
                        app.DBAdapter.removeManga(mangaId);
                    }
                }while (c.moveToNext());
            }
        }
        finally {
            DBAdapter.closeCursor(c);
        }
        //Удаляем из списка
        this.remove(getParserByLocalId(p.parserId));
        // Observers are notified once, after the database rows, the manga and the list entry are
        // gone.
        app.globalData.parserDataSetObservable.notifyChanged();
    }

    /**
     * Columns are read by fixed position: 0 row id, 1 content URI, 2 plugin, 4 parser id, then 5
     * to 12 title, catalog, folder, logo, mature flag, language, prefs and email; column 3 is not
     * read. The cursor from getAllParsers must return columns in this order.
     */
    ParserClass loadFromDb(Cursor c){

        ExtensionParser parser = null;

        String contentUri = c.getString(1);
        String plugin = c.getString(2);
        long plParserId = c.getLong(4);
        String plTitle = c.getString(5);
        String plCatalog = c.getString(6);
        String plFolder = c.getString(7);
        String plLogo = c.getString(8);
        // Mature only for the stored value 1, which addExtension writes for adult content.
        boolean plIsMature = c.getInt(9) == 1;
        String plLang = c.getString(10);
        String prefs = c.getString(11);
        String email = c.getString(12);

        // rows with a plugin config are not supported and yield no parser
        if(GlobalStringUtils.isEmpty(plugin)){
            parser = new ExtensionParser(app, contentUri, plTitle, plCatalog, plFolder, plLogo, plLang, plParserId);
            parser.isAdultContent = plIsMature;
            // The database row id, kept apart from parserId, which is what the lookups compare.
            parser.id = c.getLong(0);
            parser.prefs = prefs;
            parser.email = email;
        }
        return parser;
    }

    /**
     * Linear scan; returns null when no parser has the id.
     */
    public ParserClass getParserByLocalId(long id){
        for(ParserClass p : this){
            if(p.parserId == id) return p;
        }
        return null;
    }

    public ParserClass getParserByGlobalUri(String uri){
        for(ParserClass p : this){
            // Case is ignored in the compare; null when nothing matches.
            if(p.getParserUri().equalsIgnoreCase(uri)) return p;
        }
        return null;
    }

    public String getParserIdToUri(long parserId){
        ParserClass p = getParserByLocalId(parserId);
        return (p != null) ? p.getParserUri() : null;
    }

    public long getParserUriToLocalId(String parserUri){
        ParserClass p = getParserByGlobalUri(parserUri);
        // Returns 0 when no parser has the URI.
        return (p != null) ? p.parserId : 0;
    }
}
