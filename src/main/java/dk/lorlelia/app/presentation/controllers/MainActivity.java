/*
 * Hosts the app's screens as fragments in one container and keeps a separate back stack for each
 * bottom-bar tab in stackMap. showTab switches currentStack, trims it to its root and shows that
 * root, while replaceFragment pushes new screens such as deal details on top. back pops the top
 * and shows the one below; the toolbar arrow, the back view and the OK view all call it. After
 * each stack change the title, the OK action and the back button are updated from the current
 * stack's size. Two intent factories open the activity on the new-deals list or the search tab,
 * and a model listener drives the badge and progress view while the activity is resumed.
 */
package dk.lorlelia.app.presentation.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.lorlelia.app.NotificationManager;
import dk.lorlelia.app.R;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ModelListener;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.views.CustomBottomBar;
import dk.lorlelia.app.presentation.views.CustomTextView;

import java.util.HashMap;
import java.util.Stack;

public class MainActivity extends AppCompatActivity implements TabFragment.TabFragmentInteraction {

    /**
     * Stack of the tab on screen. It is one of stackMap's values, or the previously current stack
     * when showTab gets an id that has no stack.
     */
    private Stack<TabFragment> currentStack;
    private MenuFragment fragmentMenu;
    private ListFragment fragmentNewList;
    private ListFragment fragmentAllList;
    private NotificationsFragment fragmentNotificationSettings;
    private SearchFragment fragmentSearch;
    private Toolbar toolbar;
    private CustomBottomBar bottomBar;
    private int currentTabId;
    private View progress;
    private View okTopbar;
    private View backTopbar;
    /**
     * One stack per tab id, created in onCreate for the four bottom-bar tabs. The bottom entry of
     * each stack is the tab's root screen.
     */
    private HashMap<Integer, Stack<TabFragment>> stackMap = new HashMap<>(4);
    /**
     * onCreate checks only whether these extras are present; the value stored with them is never
     * read.
     */
    private static final String EXTRA_SHOW_LATEST="EXTRA_SHOW_LATEST";
    private static final String EXTRA_SHOW_SETTINGS="EXTRA_SHOW_SETTINGS";
    private ModelListener modelListener;

    public static Intent getIntentShowLatest(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // From API 19 the flags clear the existing task and start a new one, so a fresh activity
        // is created and its onCreate sees the extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(EXTRA_SHOW_LATEST,EXTRA_SHOW_LATEST);
        return intent;
    }
    public static Intent getIntentSettings(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(EXTRA_SHOW_SETTINGS,EXTRA_SHOW_SETTINGS);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        boolean openNew=getIntent().hasExtra(EXTRA_SHOW_LATEST);
        boolean openSettings=getIntent().hasExtra(EXTRA_SHOW_SETTINGS);

        // Only these tab ids have a stack. Any other id passed to showTab, such as the
        // notifications screen, uses whichever stack is current at that moment.
        stackMap.put(R.id.tab_home, new Stack<TabFragment>());
        stackMap.put(R.id.tab_search, new Stack<TabFragment>());
        stackMap.put(R.id.tab_new, new Stack<TabFragment>());
        stackMap.put(R.id.tab_all, new Stack<TabFragment>());

        currentStack=stackMap.get(R.id.tab_home);

        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar navigation icon, the back view and the OK view all share this listener, so
        // OK closes the current screen the same way back does.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        };
        toolbar.setNavigationOnClickListener(backListener);

        progress=toolbar.findViewById(R.id.progress);
        backTopbar=toolbar.findViewById(R.id.back);
        backTopbar.setOnClickListener(backListener);
        okTopbar=toolbar.findViewById(R.id.ok);
        okTopbar.setOnClickListener(backListener);
        fragmentMenu =new MenuFragment();
        fragmentSearch=new SearchFragment();
        fragmentNewList=new NewListFragment();
        fragmentAllList=new AllListFragment();
        fragmentNotificationSettings=new NotificationsFragment();

        bottomBar=findViewById(R.id.bottomBar);

        bottomBar.setOnTabSelectListener(new CustomBottomBar.OnTabSelectListener() {
            @Override
            public void onTabSelected(int id){
                showTab(id);
            }
        });

        // The new-tab badge count and the toolbar progress view follow the model. The listener is
        // registered only while the activity is resumed.
        modelListener=new ModelListener() {
            @Override
            public void updateCounter(final int newCount) {

                bottomBar.setCountOnBadge(R.id.tab_new, newCount);
            }

            @Override
            public void loadingUpdate() {
                progress.setVisibility(ServiceBroker.getInstance().isLoading()?View.VISIBLE:View.GONE);
            }
        };



        // Launch extras pick the first tab. The new-deals extra also resets and schedules a list
        // sync, the settings extra opens the search tab, and otherwise the home tab is shown. In
        // every case a first batch is then fetched if none exists.
        if (openNew) {
            showTab(R.id.tab_new);
            ServiceBroker.getInstance().resetAndScheduleFetchListSync();
        }else if(openSettings) {
            showTab(R.id.tab_search);
        }else{
            showTab(R.id.tab_home);
        }
        ServiceBroker.getInstance().fetchBatchIfNoneExists();

    }
@Override
    protected void onResume(){
        super.onResume();
        ServiceBroker.getInstance().registerListener(modelListener);
        // Pending notifications are cleared each time the activity comes to the front.
        NotificationManager.cancelAllNotifications(this);
    }
@Override
    protected void onPause(){
        super.onPause();
        ServiceBroker.getInstance().deregisterListener(modelListener);
    }


    private void updateTitle(TabFragment t){
        onTitleUpdated(t.getTitle(this));
        updateBackButton();
    }

    /**
     * The OK action is shown only for the estate-types screen.
     */
    private void updateTopBarActions(TabFragment tab){
        if (tab instanceof EstateTypesFragment){
            okTopbar.setVisibility(View.VISIBLE);
        }else{

            okTopbar.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is set before the transaction so the fragment can reach the activity once
     * attached. frag is pushed unless it is already on top. For example, with stack [NewList] and
     * frag NewList the size stays 1 and no back button appears.
     */
    private void replaceFragment(TabFragment frag) {
        frag.setTabFragmentListener(this);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        trans.replace(R.id.fragmentContainer, frag);
        updateTitle(frag);

        if(currentStack.size()==0 || currentStack.peek()!= frag)
            currentStack.push(frag);

        trans.commit();
        updateTopBarActions(frag);
        updateBackButton();
    }

    /**
     * With more than one entry it pops, shows the new top and returns true. With only the root
     * left it just refreshes the title and actions and returns false, and onBackPressed then uses
     * the system default.
     */
    protected boolean back(){
        if(currentStack.size() > 1){
            currentStack.pop();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            trans.replace(R.id.fragmentContainer, currentStack.peek());
            trans.commit();
            updateTitle(currentStack.peek());
            updateTopBarActions(currentStack.peek());
            updateBackButton();

            return true;
        }else{
            updateTitle(currentStack.peek());
            updateTopBarActions(currentStack.peek());
            updateBackButton();

            return false;
        }
    }

    /**
     * The back arrow and the back view are shown only when the current stack holds more than one
     * screen.
     */
    private void updateBackButton(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(currentStack.size() > 1);
        getSupportActionBar().setDisplayShowHomeEnabled(currentStack.size() > 1);
        backTopbar.setVisibility(currentStack.size() > 1 ? View.VISIBLE : View.GONE);
        if(currentStack.size() > 1) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
        }
        else{
            toolbar.setNavigationIcon(null);
        }

    }

    @Override
    public void onBackPressed(){
        if(!back())
            super.onBackPressed();
    }

    /**
     * Returns the top of the tab's stack, or null when the id has no stack or the stack is empty.
     */
    private TabFragment getFragmentFromStack(int id) {
        if(stackMap.get(id)!=null && stackMap.get(id).size()>=1) {
            return stackMap.get(id).peek();
        }
        return null;
    }

/**
 * The action bar title is blanked so that the text appears only in the custom title view.
 */
@Override
    public void onTitleUpdated(String title){

            getSupportActionBar().setTitle("");
        ((CustomTextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * Cuts the target stack down to its root, so returning to a tab always lands on its first
     * screen. That root is shown again if it exists; otherwise the tab's default fragment is shown
     * and pushed. For nontab_notifications getFragmentFromStack gives null, so the settings screen
     * goes onto the previous tab's stack: [Menu] becomes [Menu, Notifications], and back returns
     * to the menu.
     */
    private void showTab(int newTabId){
        currentTabId=newTabId;
        currentStack=stackMap.get(newTabId)==null?currentStack:stackMap.get(newTabId);

        while (currentStack.size() > 1){
            currentStack.pop();
        }

        TabFragment latestFragment=getFragmentFromStack(newTabId);

        if (latestFragment!=null) {
            replaceFragment(latestFragment);
        } else {
            if (newTabId==R.id.tab_home)replaceFragment(fragmentMenu);
            if (newTabId==R.id.tab_search)replaceFragment(fragmentSearch);
            if (newTabId==R.id.tab_new)replaceFragment(fragmentNewList);
            if (newTabId==R.id.tab_all)replaceFragment(fragmentAllList);
            if (newTabId==R.id.nontab_notifications)replaceFragment(fragmentNotificationSettings);
        }

        // On the home tab the toolbar slides up and the bottom bar slides down as both fade, and
        // then both are hidden. The bottom bar stays visible if another tab was chosen before its
        // animation ended.
        if (newTabId==R.id.tab_home) {
            toolbar.animate().translationY(-bottomBar.getHeight()).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toolbar.setVisibility(View.GONE);
                        }
                    });
            bottomBar.animate().translationY(bottomBar.getHeight()).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (currentTabId==R.id.tab_home)
                                bottomBar.setVisibility(View.GONE);
                        }
                    });
        }else {
            // Each show animation gets its own listener, so the hiding listener from the home
            // branch is not attached to it.
            toolbar.setVisibility(View.VISIBLE);
            toolbar.animate().translationY(0).alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().translationY(0).alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

        }
    }


    @Override
    public void clickedAll(){
        bottomBar.selectTabWithId(R.id.tab_all);
    }

    @Override
    public void dealSelected(int dealId) {
        // Details open on top of the current tab's stack.
        replaceFragment(DetailsFragment.getInstance(dealId));
    }

    @Override
    public void clickedNew(){
        bottomBar.selectTabWithId(R.id.tab_new);
    }

    @Override
    public void clickedSearch(){
        bottomBar.selectTabWithId(R.id.tab_search);
    }

    @Override
    public void clickedMessageSettings() {
        showTab(R.id.nontab_notifications);
    }

    @Override
    public void clickedSelectEstateTypes() {
        // Pushed onto the current stack; its OK action closes it through back().
        replaceFragment(EstateTypesFragment.getInstance());
    }

    /**
     * After the deal is marked deleted, back() runs twice, so at most two screens are popped and
     * each call stops at the root. For example, [All, Details] ends as [All].
     */
    @Override
    public void dealDelete(int dealId) {
        ServiceBroker.getInstance().markDealAsDeleted(dealId);
        back();
        back();
    }

    /**
     * Opens the deal's url in whatever app handles ACTION_VIEW for that Uri.
     */
    @Override
    public void dealShow(int dealId) {
        DealItem item=ServiceBroker.getInstance().getItem(dealId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(item.url));
        startActivity(intent);
    }

}
