/*
 * Drives a two-page screen inside a ViewFlipper: child 0 lists sections, child 1 lists the items
 * of the section in currentSectionId, where 0 means the sections page is showing. Loading runs in
 * tasks held on TbApplication.self (sections, items and bookmark tasks), so their state outlives
 * this activity. A recreated instance reads those fields to show matching progress.
 * onUpdateSectionsComplete, onUpdateItemsComplete and hideBookmarkProgressDialog are public and
 * rebuild adapters or close the dialog on the instance in self. Section id, section name, shown
 * item count and both list scroll states are saved in the instance bundle and reapplied in
 * onResume.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zame.thebrowser.Common;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.adapters.ItemAdapter;
import zame.thebrowser.adapters.SectionAdapter;
import zame.thebrowser.models.IDetailsUrl;
import zame.thebrowser.models.TbInterview;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbSection;
import zame.thebrowser.models.TbVideo;
import zame.thebrowser.providers.AuthProvider;
import zame.thebrowser.providers.IntentProvider;
import zame.thebrowser.providers.ItemsProvider;
import zame.thebrowser.providers.SectionsProvider;

public class MainActivity extends Activity {
  public final static String EXTRA_REFRESH = "refresh";

  /**
   * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a newer
   * instance created before the old one is destroyed keeps its reference; volatile so other
   * threads read the latest value.
   */
  public static volatile MainActivity self;

  /**
   * The "prev" pair animates the flip back to the sections page, the "next" pair the flip forward
   * to an items page.
   */
  protected Animation flipPrevInAnimation;
  protected Animation flipPrevOutAnimation;
  protected Animation flipNextInAnimation;
  protected Animation flipNextOutAnimation;
  private LayoutInflater layoutInflater;
  private ViewFlipper viewFlipper;
  private ProgressBar sectionsProgressBar;
  private ProgressBar sectionsSecondaryProgressBar;
  private ViewGroup sectionsProgressWrap;
  private ListView sectionsListView;
  private PullToRefreshListView itemsPullListView;
  private ListView itemsListView;
  private TextView sectionNameTextView;
  private ViewGroup itemsListFooterView;
  private Button itemsListFooterButton;
  private View itemsListFooterProgress;
  private ImageButton backToSectionsImageButton;

  private ProgressDialog progressDialog;

  /**
   * Zero while the sections page is shown; any other value is the section whose items are
   * displayed and loaded.
   */
  private int currentSectionId;
  private String currentSectionName;
  /**
   * Scroll position of the sections list, captured when leaving for an items page and reapplied
   * when flipping back.
   */
  private Parcelable sectionsListState;
  private Parcelable itemsListState;
  /**
   * How many items the adapter shows: reset to 10 on entering a section, raised by 10 per
   * load-more, capped at 60.
   */
  private int shownItemsCount;

  /**
   * True from onCreate until the first onResume that finds sections already loaded;
   * onActivityResult clears it so returning from a login flow does not rerun the startup branch of
   * onResume.
   */
  public boolean isAppJustStarted;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
    flipPrevInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_in);
    flipPrevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_out);
    flipNextInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_in);
    flipNextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_out);
    sectionsListView = (ListView)findViewById(R.id.sectionsList);
    sectionsListView.setItemsCanFocus(true);
    sectionsProgressWrap = (ViewGroup)findViewById(R.id.sectionsProgressWrap);
    sectionsProgressBar = (ProgressBar)findViewById(R.id.sectionsProgress);
    sectionsSecondaryProgressBar = (ProgressBar)findViewById(R.id.sectionsSecondaryProgress);
    itemsPullListView = (PullToRefreshListView)findViewById(R.id.itemsPullList);
    // The inner ListView receives the adapter, the load-more footer, the click listener and the
    // context menu.
    itemsListView = itemsPullListView.getRefreshableView();
    itemsListView.setItemsCanFocus(true);
    itemsPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull gesture reloads page 0 unforced, since the pull list already shows its own
        // refreshing header.
        updateItems(false, 0);
      }
    });
    itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, final View view, int position, long id) {
        ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder)view.getTag();
        // Rows whose tag holds no ItemViewHolder item are ignored.
        if (holder != null && holder.item != null) {
          openItemDetails(holder.item);
        }
      }
    });
    backToSectionsImageButton = (ImageButton)findViewById(R.id.backToSections);
    backToSectionsImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        flipToSectionsView(true);
      }
    });
    registerForContextMenu(itemsListView);
    sectionNameTextView = (TextView)findViewById(R.id.sectionName);
    isAppJustStarted = true;
    self = this;
    // If a bookmark task is still running from an earlier instance, the dialog is shown again so
    // hideBookmarkProgressDialog has something to dismiss; a save task wins if both are set.
    if (TbApplication.self.saveToBookmarksTask != null) {
      showBookmarkProgressDialog(false);
    } else if (TbApplication.self.deleteFromBookmarksTask != null) {
      showBookmarkProgressDialog(true);
    }
    // With a stored auth token and a day count of zero or less, the subscription type is
    // refreshed.
    if (TbApplication.self.settings.getAuthToken() != null && TbApplication.self.settings.getSubscriptionDaysToServer() <= 0) {
      AuthProvider.updateSubscriptionType();
    }
  }

  protected void showBookmarkProgressDialog(boolean isDelete) {
    // At most one dialog exists at a time; it is indeterminate and cancelable, and cancelling it
    // finishes the whole activity.
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(
        this,
        "",
        getString(isDelete ? R.string.deleting_from_saved : R.string.adding_to_saved),
        true,
        true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            progressDialog = null;
            finish();
          }
        }
      );
    }
  }

  public void hideBookmarkProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
      // The adapter is rebuilt so rows reflect the changed bookmark state; nothing happens if no
      // dialog was open.
      updateItemsListAdapter(false);
    }
  }

  private static final String KEY_SECTIONS_LIST = "sectionsList";
  private static final String KEY_ITEMS_LIST = "itemsList";
  private static final String KEY_SECTION_ID = "sectionId";
  private static final String KEY_SECTION_NAME = "sectionName";
  private static final String KEY_SHOWN_ITEMS_COUNT = "shownItemsCount";

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // onRestoreInstanceState runs before onResume, so these fields are only stored here and
    // applied there; a missing count reads as 0 and flipToItemsView raises it to 10.
    sectionsListState = savedInstanceState.getParcelable(KEY_SECTIONS_LIST);
    itemsListState = savedInstanceState.getParcelable(KEY_ITEMS_LIST);
    currentSectionId = savedInstanceState.getInt(KEY_SECTION_ID, 0);
    currentSectionName = savedInstanceState.getString(KEY_SECTION_NAME);
    shownItemsCount = savedInstanceState.getInt(KEY_SHOWN_ITEMS_COUNT);
  }

  @Override
  protected void onResume() {
    super.onResume();
    TbApplication.self.settings.refresh();
    // With a sections task already running only its progress is shown; otherwise, with no sections
    // yet, a full-screen initial load starts, else cached sections are shown and, on the first
    // resume, a refresh is started when due.
    if (TbApplication.self.updateSectionsTask == null) {
      if (SectionsProvider.isInitialUpdateRequired()) {
        updateSections(true);
      } else {
        sectionsListView.setAdapter(new SectionAdapter(this));
        if (isAppJustStarted) {
          isAppJustStarted = false;
          // flipToSectionsView sets currentSectionId to 0, so a just-started instance with a
          // restored section stays on the sections page and the items branch below is skipped.
          if (currentSectionId != 0) {
            flipToSectionsView(false);
          }
          if (TbApplication.self.settings.isTimeToUpdateSections()) {
            updateSections(false);
          } else {
            SectionsProvider.markDirty();
          }
        }
      }
    } else {
      showSectionsUpdateProgress();
    }
    if (currentSectionId != 0) {
      // Reopens the restored section without animation and without resetting shownItemsCount.
      flipToItemsView(currentSectionId, currentSectionName, false, false);
    }
    // Scroll states are applied after the adapters above have been set.
    if (sectionsListState != null) {
      sectionsListView.onRestoreInstanceState(sectionsListState);
    }
    if (itemsListState != null) {
      itemsListView.onRestoreInstanceState(itemsListState);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // While an items page is open, the sections position captured on leaving that page is kept
    // instead of overwritten.
    if (sectionsListState == null || currentSectionId == 0) {
      sectionsListState = sectionsListView.onSaveInstanceState();
    }
    itemsListState = itemsListView.onSaveInstanceState();
    outState.putParcelable(KEY_SECTIONS_LIST, sectionsListState);
    outState.putParcelable(KEY_ITEMS_LIST, itemsListState);
    outState.putInt(KEY_SECTION_ID, currentSectionId);
    outState.putString(KEY_SECTION_NAME, currentSectionName);
    outState.putInt(KEY_SHOWN_ITEMS_COUNT, shownItemsCount);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (progressDialog != null) {
      // Dismissed so the dialog window does not outlive the activity.
      progressDialog.dismiss();
    }
    if (self == this) {
      self = null;
    }
  }

  protected void updateSections(boolean isInitialUpdate) {
    // No-op while a task runs; the initial flag lives on the application so a recreated instance
    // picks the same progress style.
    if (TbApplication.self.updateSectionsTask == null) {
      TbApplication.self.isInitialSectionsUpdate = isInitialUpdate;
      showSectionsUpdateProgress();
      SectionsProvider.updateSections();
    }
  }

  protected void showSectionsUpdateProgress() {
    // An initial load hides the list behind the full progress area; later refreshes only show the
    // small secondary bar over the existing list.
    if (TbApplication.self.isInitialSectionsUpdate) {
      sectionsListView.setVisibility(View.GONE);
      sectionsProgressWrap.setVisibility(View.VISIBLE);
      sectionsProgressBar.setVisibility(View.GONE);
      sectionsProgressBar.setVisibility(View.VISIBLE);
    } else {
      sectionsSecondaryProgressBar.setVisibility(View.GONE);
      sectionsSecondaryProgressBar.setVisibility(View.VISIBLE);
    }
  }

  public void onUpdateSectionsComplete() {
    // The first visible row index and its pixel offset are captured before the adapter is replaced
    // and reapplied after; for example index 5 with top -12 puts row 5 back 12 pixels above the
    // list's top edge.
    int index = sectionsListView.getFirstVisiblePosition();
    View v = sectionsListView.getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    sectionsListView.setAdapter(new SectionAdapter(this));
    sectionsListView.setVisibility(View.VISIBLE);
    sectionsProgressWrap.setVisibility(View.GONE);
    sectionsSecondaryProgressBar.setVisibility(View.GONE);
    sectionsListView.setSelectionFromTop(index, top);
    // Records the time that isTimeToUpdateSections is checked against.
    TbApplication.self.settings.updateLastUpdateSectionsTime();
  }

  public void flipToSectionsView(boolean withAnimation) {
    // A "/home" page view is tracked only when actually leaving an items page.
    if (currentSectionId != 0) {
      TbApplication.trackPageView("/home");
    }
    currentSectionId = 0;
    if (viewFlipper.getDisplayedChild() != 0) {
      if (withAnimation) {
        viewFlipper.setInAnimation(flipPrevInAnimation);
        viewFlipper.setOutAnimation(flipPrevOutAnimation);
      } else {
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
      }
      viewFlipper.setDisplayedChild(0);
      if (sectionsListState != null) {
        sectionsListView.onRestoreInstanceState(sectionsListState);
      }
    }
  }

  public void flipToItemsView(int sectionId, String sectionName) {
    flipToItemsView(sectionId, sectionName, true, true);
  }

  /**
   * A page view is tracked only when the section changes; fixed sections get named paths, and any
   * other id, say 42, becomes "/sections/42".
   */
  public void flipToItemsView(int sectionId, String sectionName, boolean resetShownItemsCount, boolean withAnimation) {
    if (currentSectionId != sectionId) {
      if (sectionId == TbSection.FIXED_QUOTATION) {
        TbApplication.trackPageView("/quotations");
      } else if (sectionId == TbSection.FIXED_VIDEO) {
        TbApplication.trackPageView("/videos");
      } else if (sectionId == TbSection.FIXED_SAVED) {
        TbApplication.trackPageView("/reading-list");
      } else if (sectionId == TbSection.FIXED_BOTM) {
        TbApplication.trackPageView("/botm");
      } else if (sectionId == TbSection.FIXED_INTERVIEWS) {
        TbApplication.trackPageView("/interviews");
      } else {
        TbApplication.trackPageView("/sections/" + String.valueOf(sectionId));
      }
    }
    currentSectionId = sectionId;
    currentSectionName = sectionName;
    // Entering afresh saves the sections scroll position and starts at 10 items; otherwise the
    // existing count is kept but raised to at least 10, for example a restored 0 becomes 10.
    if (resetShownItemsCount) {
      sectionsListState = sectionsListView.onSaveInstanceState();
      shownItemsCount = 10;
    } else if (shownItemsCount < 10) {
      shownItemsCount = 10;
    }
    // The back button appears only for ids above TbSection.FIXED_SPECIAL.
    backToSectionsImageButton.setVisibility(sectionId > TbSection.FIXED_SPECIAL ? View.VISIBLE : View.GONE);
    // sectionName must not be null here.
    sectionNameTextView.setText(sectionName.toUpperCase());
    // Cached items are set before the flip so the page is filled during the animation.
    updateItemsListAdapter(false);
    if (viewFlipper.getDisplayedChild() != 1) {
      if (withAnimation) {
        viewFlipper.setInAnimation(flipNextInAnimation);
        viewFlipper.setOutAnimation(flipNextOutAnimation);
      } else {
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
      }
      viewFlipper.setDisplayedChild(1);
    }
    // With no items task, a dirty section forces a reload of page 0 and a clean one just rebuilds
    // the list; with a task running, the refreshing header is shown and a task for another section
    // is replaced by one for this section.
    if (TbApplication.self.updateItemsTask == null) {
      if (SectionsProvider.isDirty(sectionId)) {
        updateItems(true, 0);
      } else {
        updateItemsListAdapter(false);
      }
    } else {
      itemsPullListView.setRefreshing();
      if (TbApplication.self.updateItemsSectionId != currentSectionId) {
        updateItems(false, 0);
      }
    }
  }

  public void updateItems(boolean force, int page) {
    // A task already loading this section is left alone; one for another section is cancelled
    // without interrupting and dropped so a new one can start.
    if (TbApplication.self.updateItemsTask != null) {
      if (TbApplication.self.updateItemsSectionId == currentSectionId) {
        return;
      } else {
        TbApplication.self.updateItemsTask.cancel(false);
        TbApplication.self.updateItemsTask = null;
      }
    }
    if (force) {
      // A forced load shows the pull header only for page 0; later pages show the footer spinner
      // instead.
      itemsPullListView.setRefreshing(page == 0);
    }
    if (itemsListFooterView != null) {
      // The footer button stays disabled until updateItemsListAdapter sees no task for this
      // section.
      itemsListFooterButton.setEnabled(false);
      if (page > 0) {
        itemsListFooterProgress.setVisibility(View.GONE);
        itemsListFooterProgress.setVisibility(View.VISIBLE);
      }
    }
    ItemsProvider.updateItems(currentSectionId, page);
  }

  public void onUpdateItemsComplete() {
    // Passing true also ends the pull-to-refresh indicator.
    updateItemsListAdapter(true);
  }

  protected void initItemsListFooterView() {
    // Inflated with no parent; updateItemsListAdapter attaches it as the list footer.
    itemsListFooterView = (ViewGroup)layoutInflater.inflate(R.layout.list_footer, null);
    itemsListFooterButton = (Button)itemsListFooterView.findViewById(R.id.loadMore);
    itemsListFooterProgress = itemsListFooterView.findViewById(R.id.progress);
    setItemsListFooterText();
  }

  protected void setItemsListFooterText() {
    if (currentSectionId == TbSection.FIXED_QUOTATION) {
      itemsListFooterButton.setText(getString(R.string.load_more_quotations));
    } else if (currentSectionId == TbSection.FIXED_VIDEO) {
      itemsListFooterButton.setText(getString(R.string.load_more_videos));
    } else {
      itemsListFooterButton.setText(getString(R.string.load_more));
    }
  }

  protected void updateItemsListAdapter(boolean onRefreshComplete) {
    // Same position capture and restore as in onUpdateSectionsComplete, so rebuilding the adapter
    // keeps the user's scroll position.
    int index = itemsListView.getFirstVisiblePosition();
    View v = itemsListView.getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    itemsListView.setAdapter(new ItemAdapter(this, currentSectionId, shownItemsCount));
    if (onRefreshComplete) {
      itemsPullListView.onRefreshComplete();
    }
    itemsListView.setSelectionFromTop(index, top);
    // The load-more footer exists only while fewer than 60 items are shown and the section is not
    // the saved list; for example at 50 items it is shown, and after the next load-more reaches 60
    // it is removed and its fields nulled.
    if (shownItemsCount < 60 && currentSectionId != TbSection.FIXED_SAVED) {
      if (itemsListFooterView == null) {
        initItemsListFooterView();
        itemsListFooterButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The third argument equals the matching REQUEST_CODE_ constant, and onActivityResult
            // retries the same action for that code.
            if (Common.ensureLogged(MainActivity.this, 2, 3)) {
              processLoadMoreRequest();
            }
          }
        });
        itemsListView.addFooterView(itemsListFooterView);
      }
      // The footer mirrors a running task for this section: disabled, with its spinner shown when
      // a page above 0 is loading.
      if (TbApplication.self.updateItemsTask != null && TbApplication.self.updateItemsSectionId == currentSectionId) {
        itemsListFooterButton.setEnabled(false);
        if (TbApplication.self.updateItemsPage > 0) {
          itemsListFooterProgress.setVisibility(View.GONE);
          itemsListFooterProgress.setVisibility(View.VISIBLE);
        }
      } else {
        itemsListFooterButton.setEnabled(true);
        itemsListFooterProgress.setVisibility(View.GONE);
        setItemsListFooterText();
      }
    } else if (itemsListFooterView != null) {
      itemsListView.removeFooterView(itemsListFooterView);
      itemsListFooterView = null;
      itemsListFooterButton = null;
      itemsListFooterProgress = null;
    }
  }

  /**
   * Both loading tasks are cancelled and cleared so the application fields read as idle.
   */
  protected void preExitFromApplication() {
    if (TbApplication.self.updateSectionsTask != null) {
      TbApplication.self.updateSectionsTask.cancel(false);
      TbApplication.self.updateSectionsTask = null;
    }
    if (TbApplication.self.updateItemsTask != null) {
      TbApplication.self.updateItemsTask.cancel(false);
      TbApplication.self.updateItemsTask = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back on an items page returns to the sections page instead of leaving the activity.
    if (viewFlipper.getDisplayedChild() != 0) {
      flipToSectionsView(true);
    } else {
      preExitFromApplication();
      super.onBackPressed();
    }
  }

  private TbItem contextItem;

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The adapter row id is cast to int and looked up among the current section's items; an item
    // with no URL gets no menu and contextItem is cleared, so onContextItemSelected falls through
    // to the default.
    contextItem = ItemsProvider.getItemById(currentSectionId, (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id);
    final String url = getContextItemUrl();
    if (url == null) {
      contextItem = null;
    } else {
      getMenuInflater().inflate(R.menu.main_context, menu);
      // Exactly one of save or delete is visible, depending on whether the URL is already
      // bookmarked.
      boolean savedToBookmarks = ItemsProvider.savedToBookmarks(url);
      menu.findItem(R.id.save).setVisible(!savedToBookmarks);
      menu.findItem(R.id.delete).setVisible(savedToBookmarks);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    if (contextItem == null) {
      handled = super.onContextItemSelected(item);
    } else {
      switch (item.getItemId()) {
        case R.id.share_email:
          IntentProvider.openShareEmailIntent(this, contextItem);
          break;
        case R.id.share_twitter:
          IntentProvider.openShareTwitterIntent(this, contextItem);
          break;
        case R.id.share_facebook:
          IntentProvider.openShareFacebookIntent(this, contextItem);
          break;
        case R.id.save:
          if (Common.ensureLogged(MainActivity.this, 2, 4)) {
            processSaveRequest();
          }
          break;
        case R.id.delete:
          if (Common.ensureLogged(MainActivity.this, 2, 5)) {
            processDeleteRequest();
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Home shows only on an items page, and each section shortcut is hidden while that section is
    // already open.
    boolean isSectionsView = viewFlipper.getDisplayedChild() == 0;
    menu.findItem(R.id.home).setVisible(!isSectionsView);
    menu.findItem(R.id.videos).setVisible(isSectionsView || currentSectionId != TbSection.FIXED_VIDEO);
    menu.findItem(R.id.quotations).setVisible(isSectionsView || currentSectionId != TbSection.FIXED_QUOTATION);
    menu.findItem(R.id.saved).setVisible(isSectionsView || currentSectionId != TbSection.FIXED_SAVED);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.home:
        flipToSectionsView(true);
        break;
      case R.id.videos:
        // Menu shortcuts always reset the count to 10 and animate the flip.
        flipToItemsView(TbSection.FIXED_VIDEO, getString(R.string.videos), true, true);
        break;
      case R.id.quotations:
        flipToItemsView(TbSection.FIXED_QUOTATION, getString(R.string.quotations), true, true);
        break;
      case R.id.saved:
        if (Common.ensureLogged(MainActivity.this, 2, 2)) {
          processFlipToSavedRequest();
        }
        break;
      case R.id.settings:
        TbApplication.trackPageView("/settings");
        startActivity(new Intent(this, TbPreferenceActivity.class));
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  protected void processFlipToSavedRequest() {
    // The login check is repeated because this also runs from onActivityResult after a login flow.
    if (Common.checkLogged(2)) {
      flipToItemsView(TbSection.FIXED_SAVED, getString(R.string.saved), true, true);
    }
  }

  protected void processLoadMoreRequest() {
    if (Common.checkLogged(2)) {
      TbApplication.trackEvent("TheBrowser", "LoadMore", "", 0);
      // For example 20 becomes 30; if the provider holds fewer than 30 items, page 30/10 = 3 is
      // fetched, otherwise cached items are shown. The cap of 60 keeps the page at 6 or below.
      shownItemsCount = Math.min(60, shownItemsCount + 10);
      if (ItemsProvider.getItemsCount(currentSectionId) < shownItemsCount) {
        updateItems(true, shownItemsCount / 10);
      } else {
        updateItemsListAdapter(false);
      }
    }
  }

  protected String getContextItemUrl() {
    String ret = null;
    if (contextItem != null) {
      // IDetailsUrl is tested first, so an item that is both uses its details URL; any other type
      // yields null.
      if (contextItem instanceof IDetailsUrl) {
        ret = ((IDetailsUrl)contextItem).getDetailsUrl();
      } else if (contextItem instanceof TbVideo) {
        ret = ((TbVideo)contextItem).getUrl();
      }
    }
    return ret;
  }

  protected void processSaveRequest() {
    // Both the login state and contextItem are rechecked because this also runs from
    // onActivityResult.
    if (Common.checkLogged(2) && contextItem != null) {
      String url = getContextItemUrl();
      if (url != null) {
        TbApplication.trackEvent("TheBrowser", "SaveItem", "", 0);
        // The dialog opens before the save starts; hideBookmarkProgressDialog closes it and
        // refreshes the list.
        showBookmarkProgressDialog(false);
        ItemsProvider.saveToBookmarks(
          contextItem,
          url,
          contextItem.getTitle(),
          contextItem.getListContent()
        );
      }
    }
  }

  protected void processDeleteRequest() {
    if (Common.checkLogged(2) && contextItem != null) {
      String url = getContextItemUrl();
      if (url != null) {
        showBookmarkProgressDialog(true);
        ItemsProvider.deleteFromBookmarks(url);
      }
    }
  }

  /**
   * Codes 2 to 5 match the third argument passed to Common.ensureLogged for each action, so
   * onActivityResult can repeat it.
   */
  private final static int REQUEST_CODE_DETAILS = 1;
  private final static int REQUEST_CODE_FLIP_TO_SAVED = 2;
  private final static int REQUEST_CODE_LOAD_MORE = 3;
  private final static int REQUEST_CODE_SAVE = 4;
  private final static int REQUEST_CODE_DELETE = 5;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_DETAILS) {
      // The details screen can ask to go straight back to the sections page.
      if (resultCode == DetailsActivity.RESULT_CODE_HOME) {
        flipToSectionsView(true);
      }
    } else if (requestCode == REQUEST_CODE_FLIP_TO_SAVED) {
      // onActivityResult runs before onResume, so clearing the flag keeps onResume from flipping
      // back to sections or rechecking updates.
      isAppJustStarted = false;
      processFlipToSavedRequest();
    } else if (requestCode == REQUEST_CODE_LOAD_MORE) {
      isAppJustStarted = false;
      processLoadMoreRequest();
    } else if (requestCode == REQUEST_CODE_SAVE) {
      processSaveRequest();
    } else if (requestCode == REQUEST_CODE_DELETE) {
      processDeleteRequest();
    }
  }

  /**
   * Videos open a video intent. Items with a details URL first try a PDF intent and otherwise open
   * DetailsActivity with the item bundle. Interviews are shown parsed only, saved-section items
   * show parsed, and all others show normally. Items of any other type open nothing.
   */
  protected void openItemDetails(TbItem item) {
    Intent intent = null;
    if (item instanceof TbVideo) {
      intent = IntentProvider.getVideoIntent(this, ((TbVideo)item).getUrl(), true);
    } else if (item instanceof IDetailsUrl) {
      String url = ((IDetailsUrl)item).getDetailsUrl();
      intent = IntentProvider.getPdfIntent(this, url);
      if (intent == null) {
        intent = new Intent(this, DetailsActivity.class);
        intent.putExtra(DetailsActivity.EXTRA_ITEM, TbItemFactory.saveToBundle(item));
        intent.putExtra(
          DetailsActivity.EXTRA_TYPE,
          item instanceof TbInterview ? DetailsActivity.TYPE_PARSED_ONLY : (
            item.getSectionId() == TbSection.FIXED_SAVED ? DetailsActivity.TYPE_SHOW_PARSED : DetailsActivity.TYPE_SHOW_NORMAL
          )
        );
      }
    }
    if (intent != null) {
      // A failure to start the activity is only logged; the user sees no message.
      try {
        startActivityForResult(intent, REQUEST_CODE_DETAILS);
      } catch (Exception e) {
        Log.e("TheBrowser", "Exception", e);
      }
    }
  }
}
