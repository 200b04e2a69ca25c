package res;

import my.vipchat.app.R;

/**
 * View ids.
 */
public final class ViewIds {
    public static final int actionButton = R.id.actionButton;
    public static final int addButton = R.id.addButton;
    public static final int avatarView = R.id.avatarView;
    public static final int blurView = R.id.blurView;
    public static final int bottomBar = R.id.bottomBar;
    public static final int bottomLayout = R.id.bottomLayout;
    public static final int choiceGroup = R.id.choiceGroup;
    public static final int contentContainer = R.id.contentContainer;
    public static final int contentLayout = R.id.contentLayout;
    public static final int contentTv = R.id.contentTv;
    public static final int dayLayout = R.id.dayLayout;
    public static final int dayTv = R.id.dayTv;
    public static final int dividerView = R.id.dividerView;
    public static final int emojiButton = R.id.emojiButton;
    public static final int emojiLayout = R.id.emojiLayout;
    public static final int emojiList = R.id.emojiList;
    public static final int faceButton = R.id.faceButton;
    public static final int firstRadio = R.id.firstRadio;
    public static final int frameContainer = R.id.frameContainer;
    public static final int frameTop = R.id.frameTop;
    public static final int headerLayout = R.id.headerLayout;
    public static final int hintText = R.id.hintText;
    public static final int imageButton = R.id.imageButton;
    public static final int includedPanel = R.id.includedPanel;
    public static final int inputEdit = R.id.inputEdit;
    public static final int inputPanel = R.id.inputPanel;
    public static final int inputText = R.id.inputText;
    public static final int itemTitle = R.id.itemTitle;
    public static final int keyboardButton = R.id.keyboardButton;
    public static final int labelText = R.id.labelText;
    public static final int layout_indicator = R.id.layout_indicator;
    public static final int listContainer = R.id.listContainer;
    public static final int markView = R.id.markView;
    public static final int moreButton = R.id.moreButton;
    public static final int moreLayout = R.id.moreLayout;
    public static final int nameText = R.id.nameText;
    public static final int nameTv = R.id.nameTv;
    public static final int noteEdit = R.id.noteEdit;
    public static final int optionLayout = R.id.optionLayout;
    public static final int overlayLayout = R.id.overlayLayout;
    public static final int panelContainer = R.id.panelContainer;
    public static final int panelSwitch = R.id.panelSwitch;
    public static final int panelView = R.id.panelView;
    public static final int progressBar = R.id.progressBar;
    public static final int progressView = R.id.progressView;
    public static final int radioGroup = R.id.radioGroup;
    public static final int recordLayout = R.id.recordLayout;
    public static final int recordPanel = R.id.recordPanel;
    public static final int recyclerView = R.id.recyclerView;
    public static final int refreshLayout = R.id.refreshLayout;
    public static final int searchEdit = R.id.searchEdit;
    public static final int secondRadio = R.id.secondRadio;
    public static final int sendButton = R.id.sendButton;
    public static final int sendContainer = R.id.sendContainer;
    public static final int statusText = R.id.statusText;
    public static final int submitButton = R.id.submitButton;
    public static final int subtitleText = R.id.subtitleText;
    public static final int timeText = R.id.timeText;
    public static final int timeTv = R.id.timeTv;
    public static final int titleText = R.id.titleText;
    public static final int titleTv = R.id.titleTv;
    public static final int toolGrid = R.id.toolGrid;
    public static final int toolIcon = R.id.toolIcon;
    public static final int toolLayout = R.id.toolLayout;
    public static final int toolTag = R.id.toolTag;
    public static final int toolTitle = R.id.toolTitle;
    public static final int tool_pager = R.id.tool_pager;
    public static final int valueEdit = R.id.valueEdit;
    public static final int voiceButton = R.id.voiceButton;
    public static final int voiceContainer = R.id.voiceContainer;
}
