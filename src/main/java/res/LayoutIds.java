/*
 * Layout resource ids as int constants, to pass to LayoutInflater.inflate or setContentView. Each
 * field equals the R.layout id of the same resource, so renaming a layout file means changing its
 * line here too. Field names follow the resource names as they are, mixing camelCase and
 * snake_case.
 */
package res;

import my.vipchat.app.R;

/**
 * Layout resource ids.
 */
public final class LayoutIds {
    /**
     * act_chat_layout and composer_tools keep their resource names exactly, unlike the camelCase
     * fields beside them.
     */
    public static final int act_chat_layout = R.layout.act_chat_layout;
    public static final int composerIndicatorItem = R.layout.composer_indicator_item;
    public static final int composerToolItem = R.layout.composer_tool_item;
    public static final int composerToolRow = R.layout.composer_tool_row;
    public static final int composer_tools = R.layout.composer_tools;
    public static final int form = R.layout.form;
    public static final int groupPermissions = R.layout.group_permissions;
    public static final int itemDateGrid = R.layout.item_date_grid;
    public static final int itemDateTitle = R.layout.item_date_title;
    public static final int itemDay = R.layout.item_day;
    public static final int itemGlobalMessage = R.layout.item_global_message;
    public static final int itemProfile = R.layout.item_profile;
    public static final int itemSearchResult = R.layout.item_search_result;
    public static final int itemTextMessage = R.layout.item_text_message;
    public static final int loading = R.layout.loading;
    public static final int progressDialog = R.layout.progress_dialog;
    public static final int refreshList = R.layout.refresh_list;
    public static final int searchWithMember = R.layout.search_with_member;
    public static final int settingsForm = R.layout.settings_form;
}
