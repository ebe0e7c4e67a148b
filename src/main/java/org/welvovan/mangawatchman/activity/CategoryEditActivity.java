/*
 * Lets the user manage manga categories in a draggable list and, when started with manga ids, tick
 * which categories those mangas belong to. onCreate reads the intent extras to pick the mode. The
 * buttons switch mEditMode and refresh the adapter, whose getView shows checkboxes, edit and
 * delete buttons and drag grabbers to suit the mode. Category renames, deletes, reorders and
 * default changes are written to the database at once, and renames and deletes also go to sync.
 * Manga-to-category link changes collect in localLinks and are applied only when Done is pressed.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

public class CategoryEditActivity extends Activity {
	private ApplicationEx mApp;
	/**
	 * Holds one of the EDIT_MODE_ constants; the edit and set-default buttons toggle it between
	 * their own mode and EDIT_MODE_NONE, and getView reads it for every row.
	 */
	private int mEditMode=EDIT_MODE_NONE;
	private ArrayList<MangaItem> mangas;
	private CategoriesAdapter adapter;
	private boolean mMangaEditMode=false;
	private final static int EDIT_MODE_NONE=0;
	private final static int EDIT_MODE_LIST=1;
	private final static int EDIT_MODE_SET_DEFAULT=2;
	private Activity mActivity=this;
	/**
	 * Working copy of the links between the edited mangas and categories: loaded from the database
	 * in onCreate, changed by checkbox taps, and merged into the global links only on Done. A link
	 * whose id is Long.MAX_VALUE is treated as not yet stored.
	 */
	ArrayList<LinkCategory> localLinks=new ArrayList<LinkCategory>();
	
	/**
	 * KEY_ACTION equal to MODE_MANGA_EDIT selects manga mode; KEY_MANGA_ID names one manga and,
	 * when present, KEY_MANGAS_ID is not read.
	 */
	public final static String KEY_ACTION="action"; 
    public final static String KEY_MANGA_ID="manga_id";
    public final static String KEY_MANGAS_ID="mangas_id";
    public final static int MODE_MANGA_EDIT=1;
    
    private TouchListView.DropListener onDropListener =new TouchListView.DropListener() {
        public void drop(int from, int to) {
        	// Row 0 is pinned: drags from it or onto it are ignored, as are drops back in place.
        	if(from==to || from==0 || to==0) return;
    		mApp.globalData.categories.reorderCategory(from, to);
    		// After the move, every category's order is renumbered by list position and saved. For
    		// example, dragging row 3 to row 1 in a five-item list rewrites orders 0 to 4 for all
    		// five.
    		int order=0;
 			for(CategoryItem catItem : mApp.globalData.categories) {
 				catItem.setOrder(order);
 				mApp.DBAdapter.insertCategory(catItem);
 				++order;
			}
 			adapter.notifyDataSetChanged();
        }
    };

    private TouchListView.RemoveListener onRemoveListener =new TouchListView.RemoveListener() {
        public void remove(int which) {
        	// Removes the row only through the adapter; nothing is written to the database here.
        	adapter.remove(adapter.getItem(which));
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_dialog);
			
		mApp=((ApplicationEx)getApplication());
		
		mMangaEditMode=(getIntent().getIntExtra(KEY_ACTION, 0) == MODE_MANGA_EDIT);
		if(mMangaEditMode){
			mangas=new ArrayList<MangaItem>(); 
			if(getIntent().hasExtra(KEY_MANGA_ID)){
				long mangaId=getIntent().getLongExtra(KEY_MANGA_ID, 0);
				mangas.add(mApp.globalData.getMangaById(mangaId));
				// Existing links of this manga go into localLinks, so the checkboxes start from
				// the stored state.
				LinkCategory.loadItemsFromDb(mApp, localLinks, mangaId);
			}else{
				// With no single id and no KEY_MANGAS_ID array, mangas stays empty and checkbox
				// taps change nothing.
				long mangasId[]=getIntent().getLongArrayExtra(KEY_MANGAS_ID);
				if(mangasId!=null){
					for(long id : mangasId){
						mangas.add(mApp.globalData.getMangaById(id));
						LinkCategory.loadItemsFromDb(mApp, localLinks, id);
					}
				}
			}
		}
		
		TouchListView list = (TouchListView)findViewById(R.id.cat_dialog_list);
		Button add = (Button)findViewById(R.id.cat_dialog_add);
		Button edit = (Button)findViewById(R.id.cat_dialog_edit);
		Button set_default = (Button)findViewById(R.id.cat_dialog_set_default);
		Button done = (Button)findViewById(R.id.cat_dialog_done);
		adapter=new CategoriesAdapter(this,mApp.globalData.categories);
		list.setAdapter(adapter);
		list.setDropListener(onDropListener);
		list.setRemoveListener(onRemoveListener);
		
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new item goes through the same dialog as a rename and joins the category list
				// only once a valid name is confirmed.
				editCategory(new CategoryItem("category"));				
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing again returns to no mode; the redraw makes every row update its
				// controls.
				mEditMode=(mEditMode == EDIT_MODE_LIST) ? EDIT_MODE_NONE : EDIT_MODE_LIST;
				adapter.notifyDataSetChanged();
			}
		});
		
		set_default.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mEditMode=(mEditMode == EDIT_MODE_SET_DEFAULT) ? EDIT_MODE_NONE : EDIT_MODE_SET_DEFAULT;
				adapter.notifyDataSetChanged();
			}
		});
		
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only links whose state actually changed are collected for the sync call.
				ArrayList<LinkCategory> syncLinks=new ArrayList<LinkCategory>();
				for(LinkCategory link : localLinks){
					// A stored link is matched to its global copy by local id. It is skipped if
					// that copy is gone, and saved only when its removed flag differs.
					if(link.id!=Long.MAX_VALUE){
						LinkCategory existLink=LinkCategory.getByLocalId(link.id, mApp.globalData.linksToCategories);
						if(existLink==null) continue;
						if(link.removed!=existLink.removed){
							existLink.removed=link.removed;
							mApp.DBAdapter.insertLinkToCategories(link);
							syncLinks.add(link);
						}
					}else{
						// A new link is added only if it is still ticked; new links that were
						// unticked were already dropped from localLinks.
						if(!link.removed){
							mApp.globalData.linksToCategories.add(link);
							mApp.DBAdapter.insertLinkToCategories(link);
							syncLinks.add(link);
						}
					}
				}
				mApp.mw7sync.asyncMakeLinkMangaWithCategory(null,syncLinks);
				// Listeners are notified before the screen closes.
				mApp.globalData.categories.onCategoryChange.notifyChange();
				finish();
			}
		});
		adapter.onCheckCategoryListener=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ignores check changes made by getView while it binds a row, so only user taps
				// act.
				if(adapter.selfCheckChange) return;
				CategoryItem item=(CategoryItem)buttonView.getTag();
				
				if(mMangaEditMode){
					// Each tick or untick applies to every manga given, and each manga is then
					// saved again.
					for(MangaItem manga : mangas){
						linkMangaWithCategory(manga,item,isChecked);

						manga.setTitle(manga.Title);
						mApp.DBAdapter.insertManga(manga);
					}
				}else {
					if(mApp!=null){
						// In set-default mode the tapped category becomes the only default. If it
						// was unticked, the first category becomes default instead, so a non-empty
						// list always keeps exactly one default.
						item.setIsDefault(isChecked);
	
						int index=0;
						for(CategoryItem catItem : mApp.globalData.categories){
							if(catItem!=item){
								catItem.setIsDefault(false);
							}
						}
						if(!item.isDefault && mApp.globalData.categories.size()>0){
							mApp.globalData.categories.get(0).setIsDefault(true);
						}
						// Saves every category except the one at position 0.
						for(CategoryItem catItem : mApp.globalData.categories){
							if(index>0){
								mApp.DBAdapter.insertCategory(catItem);
							}
							++index;
						}
						adapter.notifyDataSetChanged();
					}
				}
				
			}			
		};
		adapter.onDeleteClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CategoryItem item=((CategoryItem)v.getTag());
				// The item is passed to sync only after it is marked removed and dropped from the
				// database and the list.
				item.removed=true;
				mApp.DBAdapter.removeCategory(item.id);
				mApp.globalData.categories.removeCategory(item);
				mApp.mw7sync.asyncMakeCategory(item);
				adapter.notifyDataSetChanged();
			}
		};
		adapter.onEditClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editCategory(((CategoryItem)v.getTag()));				
			}
		};
		if(mMangaEditMode){
			add.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			set_default.setVisibility(View.GONE);
		}
	}
	
	private void editCategory(final CategoryItem value){
		final EditText ed = new EditText(this);
		ed.setText(value.Title);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.menu_backup_archive);
        builder.setView(ed);
        builder.setPositiveButton(R.string.const_Yes,
        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface d, int id) {
	        		String s=AppUtils.getEditText(ed).trim();

					// A name that is blank after trimming, or that GlobalFilesUtils rejects, shows
					// an error and leaves the item unchanged.
					if(s.length() == 0 || !GlobalFilesUtils.isValidName(s) ){
          			   AppUtils.ShowOkDialog(mActivity,getString(R.string.category_invalid_name));
	        		   return;
	        		}
					// Clearing removed and setting Modify mark the item as changed before it is
					// saved and sent to sync.
					value.removed=false;
	        		value.setTitle(s);
	        		value.Modify=true;

        			mApp.DBAdapter.insertCategory(value);
        			mApp.mw7sync.asyncMakeCategory(value);
        			
        			// A renamed category is already in the list, so only new ones are added.
        			if(!mApp.globalData.categories.contains(value))
        				mApp.globalData.categories.addCategory(value);
        			mApp.globalData.categories.onCategoryChange.notifyChange();
        			adapter.notifyDataSetChanged();
	        	}
        	});

        builder.setNegativeButton(R.string.const_No,
        	new DialogInterface.OnClickListener() {
        	// Cancel leaves the item untouched.
        	public void onClick(DialogInterface d, int id) {}
	    });
        AlertDialog alert=builder.create();
        alert.show();
	}
	
	public boolean isLinkedMangaWithCategory(MangaItem manga, CategoryItem category){
		LinkCategory link=LinkCategory.getBy(manga.id, category.id, localLinks);
		// No link, or a link marked removed, counts as not linked.
		return (link==null) ? false : (!link.removed);
    }
	
	/**
	 * Ticking revives a removed link or adds a new one. Unticking marks a stored link removed, so
	 * Done can save the change, but drops a link that was never stored. For example, ticking and
	 * then unticking a new category leaves localLinks as it was.
	 */
	void linkMangaWithCategory(MangaItem manga, CategoryItem category, boolean makeLink){
		LinkCategory link=LinkCategory.getBy(manga.id, category.id, localLinks);
		if(makeLink){
			if(link!=null){
				link.removed=false;
			}else{
				localLinks.add(new LinkCategory(manga,category));
			}
		}else{
			if(link!=null){
				if(link.id!=Long.MAX_VALUE){
					link.removed=true;
				}else{
					localLinks.remove(link);
				}
			}
		}
	}
	
	/**
	 * Shares the global category list. Its listener fields must be set before the first row is
	 * inflated, because getView attaches them only to new rows.
	 */
	public class CategoriesAdapter extends ArrayAdapter<CategoryItem> {
	        private LayoutInflater mInflater;
	        public boolean selfCheckChange=false;
	        private ArrayList<CategoryItem> mObjects;
	        public CompoundButton.OnCheckedChangeListener onCheckCategoryListener=null;
	        public View.OnClickListener  onDeleteClickListener=null;
	        public View.OnClickListener  onEditClickListener=null;
	        
	        class ViewHolder {
	            public CheckBox check;
	            public TextView  text;
	            public ImageButton buttonDelete;
	            public ImageButton buttonEdit;
	            public ImageView imageGrabber;
	        }        

	        public CategoriesAdapter(Context context, ArrayList<CategoryItem> objects) {
	            super(context, 0, 0, objects);
	            mObjects=objects;
	            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            // mObjects is the same list that was handed to the ArrayAdapter.
	            CategoryItem catItem=mObjects.get(position);
		    	  
	            if (convertView == null) {    
	                convertView = mInflater.inflate(R.layout.categories_dialog_row, null);
	                assert(convertView!=null);
	            	holder = new ViewHolder();
	                holder.buttonDelete = (ImageButton)convertView.findViewById(R.id.cat_item_delete);
	                holder.buttonEdit = (ImageButton)convertView.findViewById(R.id.cat_item_edit);
	                holder.text = (TextView) convertView.findViewById(R.id.cat_item_text);
	                holder.check = (CheckBox)convertView.findViewById(R.id.cat_item_check);
	                holder.imageGrabber=(ImageView)convertView.findViewById(R.id.cat_image_grabber);
	                if(mangas!=null && mangas.size()>0){
	                	holder.check.setChecked(false);
	                }
	                // Listeners are attached once per inflated row; recycled rows keep them and
	                // learn their category from the tags set below.
	                holder.check.setOnCheckedChangeListener(onCheckCategoryListener);
	                holder.buttonDelete.setOnClickListener(onDeleteClickListener);
	                holder.buttonEdit.setOnClickListener(onEditClickListener);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

	            //required for show/hide handlers
	            holder.buttonDelete.setTag(catItem);
	            holder.buttonEdit.setTag(catItem);

	            holder.check.setTag(catItem);	            
	            holder.text.setTag(catItem);	            

	            // While the checked state is assigned, this flag makes onCheckCategoryListener
	            // ignore the change; finally clears it even if binding throws.
	            selfCheckChange=true;
	            try{	            
		            // Unsorted and search categories cannot be linked to mangas, so their box is
		            // hidden but still takes its space.
		            if(mMangaEditMode && (catItem.id==CategoryItem.UNSORTED_ID || catItem.id==CategoryItem.SEARCH_ID)){
	                	holder.check.setVisibility(View.INVISIBLE);	            	
		            }else if(mMangaEditMode){
	                	holder.check.setVisibility(View.VISIBLE);
	                	// With several mangas, the box state is not set from the links.
	                	if(mangas.size()==1){
	                		MangaItem manga=mangas.get(0);
	                		holder.check.setChecked( isLinkedMangaWithCategory(manga, catItem) );
			            }	                	
		            }else if(mEditMode==EDIT_MODE_SET_DEFAULT){
		            	// The search category cannot be picked as default.
		            	if(catItem.id==CategoryItem.SEARCH_ID){
		                	holder.check.setVisibility(View.INVISIBLE);		            		
		            	}else{
		                	holder.check.setVisibility(View.VISIBLE);
		            	}
			            holder.check.setChecked(catItem.isDefault);
		            }else{
		            	// In plain list mode the checkboxes take no space.
		            	holder.check.setVisibility(View.GONE);
		            }
	            }finally{
	 	            selfCheckChange=false;
	            }


	            // Unsorted and search categories cannot be edited, deleted or dragged; INVISIBLE
	            // keeps their rows aligned with the others.
	            if(mEditMode==EDIT_MODE_LIST && (catItem.id==CategoryItem.UNSORTED_ID || catItem.id==CategoryItem.SEARCH_ID)){
	                holder.buttonDelete.setVisibility(View.INVISIBLE);
	                holder.buttonEdit.setVisibility(View.INVISIBLE);
	                holder.imageGrabber.setVisibility(View.INVISIBLE);
	            }else if(mEditMode==EDIT_MODE_LIST){
	                holder.buttonDelete.setVisibility(View.VISIBLE);
	                holder.buttonEdit.setVisibility(View.VISIBLE);
	                holder.imageGrabber.setVisibility(View.VISIBLE);
	            }else{
	            	holder.buttonDelete.setVisibility(View.GONE);
	                holder.buttonEdit.setVisibility(View.GONE);
	                holder.imageGrabber.setVisibility(View.GONE);
	            }

	            holder.text.setText(catItem.Title);
	            
		        return convertView;
	        }
	    }
	
	
}
