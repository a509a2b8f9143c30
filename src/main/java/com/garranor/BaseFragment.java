/*
 * Base fragment that gives its subclasses three popup windows (a checkbox filter, a language
 * picker and a currency filter), analytics helpers and a bottom-sheet launcher for terminals. Each
 * show method inflates a layout and sizes a PopupWindow from the view returned by getMain(). It
 * then fills a table with one row per item from the SystemContext singleton and anchors the popup
 * to getMainLayout(). Both of those return null here, so a popup can only appear in a subclass
 * that overrides them. The close and save buttons dismiss the popup and call overridable hooks
 * such as onClose and onSave, and mPopupWindow holds whichever popup was created last.
 */
package com.garranor;

import Classes.SystemContext;

import Fragments.TerminalsSheetDialog;

import Model.FilterItem;
import Model.Terminal;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Locale;

public class BaseFragment extends Fragment {

    /**
     * Shared by all three popups and reassigned by each show method. The button listeners read
     * this field when clicked, so they act on the popup that was created last.
     */
    private PopupWindow mPopupWindow;
    /**
     * Assigned in onCreate from the application. Both analytics helpers use it, so they depend on
     * onCreate having run first.
     */
    protected FirebaseAnalytics mTracker;


    /**
     * Logs a select_content event whose item name is the given screen name.
     */
    public void sendScreenToAnalytic( String screenName){
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,screenName);
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);
    }

    /**
     * Logs a select_content event with the category under the standard category key and the action
     * text under a custom select_content key. showLanguage uses it with the category Language.
     */
    public void sendScreenActionToCategory( String screenName, String category){
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,category);
        params.putString("select_content",screenName);
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment only works when the app's Application is a
        // BitmapApplication.
        BitmapApplication application = (BitmapApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }


    /**
     * Subclasses return the root view that sizes the popups and holds the button bars. Null here
     * makes every show method return at once.
     */
    public View getMain(){
        return null;
    }

    /**
     * Subclasses return the view that showAtLocation anchors the popups to. Null here also
     * disables the popups.
     */
    public RelativeLayout getMainLayout(){
        return null;
    }

    /**
     * Hook for subclasses; nothing happens at this level.
     */
    public  void showSearch(){
        //Nothing
    }

    public void showFilter(){
        // Return early unless a subclass supplies both the root view and the anchor layout.
        if (getMainLayout() == null || getMain() == null)
            return;


        LayoutInflater layoutInflater  = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.filter_popup, null);


        LinearLayout listButtonsView = (LinearLayout)getMain().findViewById(R.id.list_button_view);
        LinearLayout mapButtonsView =  (LinearLayout)getMain().findViewById(R.id.map_button_view);
        int buttonsHeight = (listButtonsView == null) ? mapButtonsView.getHeight() : listButtonsView.getHeight();

        // The popup is 120 px narrower than the root view and just as tall. For example, a root
        // 1080 px wide gives a popup 960 px wide.
        final int WIDTH_PADDING = 120;
        mPopupWindow = new PopupWindow (popUpView, getMain().getWidth()-WIDTH_PADDING, getMain().getHeight());
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // Only the close and Enter listeners call hooks, so a dismissal that comes from a touch
        // outside the popup runs neither onClose nor onSave.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.animationName);
        // Elevation is only set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }


        ImageButton closeButton = (ImageButton)popUpView.findViewById(R.id.curr_filter_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismiss first, then let the subclass react to the cancel.
                mPopupWindow.dismiss();
                onClose();
            }
        });

        Button buttonEnter = (Button)popUpView.findViewById(R.id.filter_enter);
        buttonEnter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                onSave();
            }
        });

        TableLayout filterTable = (TableLayout) popUpView.findViewById(R.id.filter_table);
        // Each row is bound directly to a FilterItem in the shared list. Ticking a box changes
        // that shared state at once, before Enter is pressed, and closing does not undo it.
        for(  FilterItem filterItem : SystemContext.getInstance().getFilterList())
        {
            addRow(filterTable,filterItem);
        }
        filterTable.requestLayout();

        TextView filterClear = (TextView) popUpView.findViewById(R.id.filter_clear_all);
        filterClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Walks every TableRow child, unchecks its checkbox and clears the FilterItem kept
                // in the checkbox tag, so the shared list is reset as well.
                int count = filterTable.getChildCount();
                for (int i = 0; i < count; i++)
                {
                    View child = filterTable.getChildAt(i);
                    if (child instanceof TableRow) {
                        CheckBox checkBox = (CheckBox)
                                child.findViewById(R.id.filter_row_checkbox);
                        if (checkBox != null) {
                            checkBox.setChecked(false);
                            FilterItem filterItem = (FilterItem) checkBox.getTag();
                            filterItem.filterState = false;
                        }
                    }
                }
            }
        });

        // Shown horizontally centred against the anchor layout, with no offset.
        mPopupWindow.showAtLocation(getMainLayout(), Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * Inflates one filter row and shows the item's name in it. The item is stored as the checkbox
     * tag so that the clear-all handler can reach it.
     */
    private TableRow addRow(TableLayout table, final FilterItem filterItem) {
        getMain();
        TableRow row = (TableRow) View.inflate(getActivity(), R.layout.filter_row, null);

        TextView title = (TextView) row.findViewById(R.id.filter_row_title);

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.filter_row_checkbox);
        checkBox.setChecked(filterItem.filterState);
        checkBox.setTag(filterItem);
        checkBox.setOnClickListener( new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Flips the model and then sets the box from the model, so the checkbox always
                // matches filterState, whatever the box's own toggle did.
                filterItem.filterState = !filterItem.filterState;
                checkBox.setChecked(filterItem.filterState);
            }
        });

        title.setText(filterItem.filterName);

        table.addView(row);
        return row;
    }

    /**
     * Hook run after the close button dismisses the filter popup.
     */
    public void onClose(){
        //Nothing by default
    }

    /**
     * Hook run after the Enter button dismisses the filter popup.
     */
    public void onSave(){
        //Nothing by default
    }



    /**
     * The row marked as the current language. It is set while the saved language's row is built
     * and again on each row tap, and the Enter button reads its Locale tag.
     */
    private TableRow selectedRow;
    /**
     * Lists the SystemContext languages and marks the saved one. On Enter it stores the chosen
     * language, logs the change and restarts MainActivity so that the new language takes effect.
     */
    public void showLanguage(){
        if (getMainLayout() == null || getMain() == null)
            return;

        LayoutInflater layoutInflater  = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.language_popup, null);

        LinearLayout listButtonsView = (LinearLayout)getMain().findViewById(R.id.list_button_view);
        LinearLayout mapButtonsView =  (LinearLayout)getMain().findViewById(R.id.map_button_view);

        // 40 px narrower than the root view; for example, 1080 gives 1040.
        final int WIDTH_PADDING = 40;

        mPopupWindow = new PopupWindow (popUpView, getMain().getWidth()-WIDTH_PADDING, getMain().getHeight());
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.animationName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }


        Button closeButton = (Button)popUpView.findViewById(R.id.language_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopupWindow.dismiss();
                onCloseLanguage();
            }
        });

        Button buttonEnter = (Button)popUpView.findViewById(R.id.language_enter);
        buttonEnter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Locale locale = (Locale)selectedRow.getTag();
                // The old language is read before it is overwritten so the event records both
                // values, for example "ChangeLanguage from en to de".
                String oldLanguage = SystemContext.getInstance().getSaveLanguage(getActivity());
                SystemContext.getInstance().setSaveLanguage(locale.getLanguage(),getActivity());
                sendScreenActionToCategory( "ChangeLanguage from " + oldLanguage + " to " + locale.getLanguage(), "Language");
                mPopupWindow.dismiss();

                ((MainActivity)(getActivity())).restartActivity();
            }
        });

        TableLayout languageTable = (TableLayout) popUpView.findViewById(R.id.language_table);
        for(  Locale language : SystemContext.getInstance().getLanguageList())
        {
            // A row starts checked only when its language code exactly equals the saved code.
            addRowToLanguageList(languageTable, language, SystemContext.getInstance().getSaveLanguage(getActivity()).compareTo(language.getLanguage()) == 0);
        }
        languageTable.requestLayout();

        mPopupWindow.showAtLocation(getMainLayout(), Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * Builds one language row tagged with its Locale. A tap repaints every row of the table: the
     * tapped row gets gray backgrounds and check_on, and all others get white and check_off, which
     * gives single selection.
     */
    private TableRow addRowToLanguageList(final TableLayout table, Locale locale, boolean isCheckOn) {
        getMain();
        TableRow row = (TableRow) View.inflate(getActivity(), R.layout.language_row, null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = table.getChildCount();
                for (int i = 0; i < count; i++)
                {
                    View child = table.getChildAt(i);
                    if (child instanceof TableRow) {
                        TableRow tableRow = (TableRow) child;

                        TextView title = (TextView) tableRow.findViewById(R.id.language_row_title);
                        title.setBackgroundColor(child == v ? getResources().getColor(R.color.bitmap_gray) : getResources().getColor(android.R.color.white));

                        ImageView checkView = (ImageView) tableRow.findViewById(R.id.language_row_check);
                        checkView.setBackgroundColor(child == v ? getResources().getColor(R.color.bitmap_gray): getResources().getColor(android.R.color.white));
                        checkView.setImageResource( (child == v)? R.mipmap.check_on : R.mipmap.check_off );

                    }
                }

                // The tapped row becomes the selection that Enter will save.
                selectedRow = (TableRow)v;

            }
        });


        ImageView checkView = (ImageView) row.findViewById(R.id.language_row_check);
        // Pre-marks the saved language's row in the same gray and check_on style that a tap would
        // give it.
        if (isCheckOn) {
            selectedRow = row;
            checkView.setBackgroundColor(getResources().getColor(R.color.bitmap_gray) );
            checkView.setImageResource(R.mipmap.check_on);

        }
        else{
            checkView.setImageResource(R.mipmap.check_off);
        }

        row.setTag(locale);
        TextView title = (TextView) row.findViewById(R.id.language_row_title);
        // The display name starts as English and each matching code below replaces it, so an
        // unlisted code such as fr is shown as English.
        String languageTitle = "English";
        languageTitle = (locale.getLanguage().compareTo("de") == 0) ? "Deutsch" : languageTitle;
        languageTitle = (locale.getLanguage().compareTo("es") == 0) ? "Espanol" : languageTitle;
        languageTitle = (locale.getLanguage().compareTo("ru") == 0) ? "Русский" : languageTitle;
        languageTitle = (locale.getLanguage().compareTo("cs") == 0) ? "Czech" : languageTitle;

        title.setText(languageTitle);

        // The title background matches the check view, gray for the saved language and white
        // otherwise.
        title.setBackgroundColor(isCheckOn ? getResources().getColor(R.color.bitmap_gray): getResources().getColor(android.R.color.white));

        table.addView(row);
        return row;
    }


    /**
     * Hook run after the language popup's close button dismisses it.
     */
    public void onCloseLanguage(){
        //Nothing by default
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void onSaveLanguage(){
        //Nothing by default
    }



    /**
     * Follows the same pattern as showFilter but uses the currency filter list, the full root
     * width, a match-parent height and top anchoring. It has no clear-all control, and Save runs
     * onSaveCurrFilter before dismissing.
     */
    public void showCurrencyFilter(){
        if (getMainLayout() == null || getMain() == null)
            return;


        LayoutInflater layoutInflater  = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.curr_filter_popup, null);


        LinearLayout listButtonsView = (LinearLayout)getMain().findViewById(R.id.list_button_view);
        LinearLayout mapButtonsView =  (LinearLayout)getMain().findViewById(R.id.map_button_view);


        // Full root width; the height uses MATCH_PARENT instead of the root's measured height.
        mPopupWindow = new PopupWindow (popUpView, getMain().getWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.animationName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }


        Button closeButton = (Button)popUpView.findViewById(R.id.curr_filter_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopupWindow.dismiss();
                onCloseCurrFilter();
            }
        });

        Button buttonEnter = (Button)popUpView.findViewById(R.id.curr_filter_save_btn);
        buttonEnter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The hook runs while the popup is still showing, and the dismiss follows.
                onSaveCurrFilter();
                mPopupWindow.dismiss();
            }
        });

        TableLayout filterTable = (TableLayout) popUpView.findViewById(R.id.curr_filter_table);
        for(  FilterItem filterItem : SystemContext.getInstance().getCurrFilterList())
        {
            addCurrFilterRow(filterTable,filterItem);
        }
        filterTable.requestLayout();

        // Anchored to the top of the anchor layout.
        mPopupWindow.showAtLocation(getMainLayout(), Gravity.TOP, 0, 0);

    }

    /**
     * Builds a currency filter row. It works like addRow but uses the currency row layout and its
     * ids, and it toggles the same shared FilterItem state.
     */
    private TableRow addCurrFilterRow(TableLayout table, final FilterItem filterItem) {
        getMain();
        TableRow row = (TableRow) View.inflate(getActivity(), R.layout.curr_filter_row, null);

        TextView title = (TextView) row.findViewById(R.id.curr_filter_row_title);

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.curr_filter_row_checkbox);
        checkBox.setChecked(filterItem.filterState);
        checkBox.setTag(filterItem);
        checkBox.setOnClickListener( new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Model first, then the box, so the checkbox always mirrors filterState.
                filterItem.filterState = !filterItem.filterState;
                checkBox.setChecked(filterItem.filterState);
            }
        });

        title.setText(filterItem.filterName);

        table.addView(row);
        return row;
    }

    /**
     * Hook run after the currency popup's close button dismisses it.
     */
    public void onCloseCurrFilter(){
        //Nothing by default
    }

    /**
     * Hook run by Save, before the currency popup is dismissed.
     */
    public void onSaveCurrFilter(){
        //Nothing by default
    }


    /**
     * Shows the given terminals in a TerminalsSheetDialog through the support fragment manager.
     * The host activity must be an AppCompatActivity.
     */
    public void showTerminalPopup(List<Terminal> terminals){


        TerminalsSheetDialog dialog = new TerminalsSheetDialog(terminals);

        FragmentManager fm = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
        dialog.show(fm, dialog.getTag());
    }


    /**
     * Hook for subclasses; empty here.
     */
    public void onShowTerminalFromMapPopup(Terminal terminal){

    }

    /**
     * Hook for subclasses; empty here.
     */
    public void onCloseTerminalMapPopup(){

    }


    /**
     * Hook for subclasses; empty here.
     */
    public void onLogin(){

    }
}
