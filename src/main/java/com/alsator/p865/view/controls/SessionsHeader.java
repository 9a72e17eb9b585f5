package com.alsator.p865.view.controls;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.styles.Styles;
import com.velsania.ContentContainer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Day picker for a list of sessions: one tab per calendar day of the sessions' start dates, oldest
 * first, on a color2 bar with a color1 indicator under the selected day. The first day is
 * selected at start; sessions without a start date are left out. When the days do not fit the
 * width, the bar scrolls horizontally.
 */
public class SessionsHeader extends CustomView
{
	//------------------------------------------------------------------------------------------------------------------------------
	//--listener interface
	//------------------------------------------------------------------------------------------------------------------------------
	public interface Listener {
		/**
		 * Sent after the user selected another day; getSessionsVisible already returns its sessions.
		 */
		void sessionHeaderVisibleSessionsChanged(SessionsHeader header);
	}
	//------------------------------------------------------------------------------------------------------------------------------
	//--private variables
	//------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Start of each day in milliseconds, in the same order as _sessionsDays and _tabs.
	 */
	private ArrayList<Long> _days;
	private ArrayList<ArrayList<ContainerSession>> _sessionsDays;
	private ArrayList<TextView> _tabs;
	private int _indexSelected;
	private ObservableScrollViewHorizontal _viewScroll;
	private CustomView _viewBar;
	private CustomView _viewIndicator;
	private Listener _headerListener;

	public SessionsHeader(List<? extends ContentContainer> sessions, Context context) {
		super(context, sessions);
	}

	/**
	 * Groups the sessions by the calendar day of getStartsOn in the default time zone. Within a
	 * day the sessions keep the order of the given list. Runs before loadView, which builds one
	 * tab per day.
	 */
	@Override
	protected void initialize(Object parameter) {
		super.initialize(parameter);

		// Created before the null check, so loadView and the getters always find lists, even when
		// there are no sessions.
		_days = new ArrayList<>();
		_sessionsDays = new ArrayList<>();
		_tabs = new ArrayList<>();
		_indexSelected = 0;

		// With no list there are no days, and the header shows just the empty bar.
		if(parameter == null) return;

		// The TreeMap keeps the keys ascending, which is what puts the tabs oldest first.
		TreeMap<Long, ArrayList<ContainerSession>> sessionsByDay = new TreeMap<>();
		// One calendar serves every session. All fields below the day are reset for each session,
		// so nothing carries over.
		Calendar calendar = Calendar.getInstance();

		// Items that are not ContainerSession are skipped, so a list of other containers gives no
		// tabs.
		for(Object item : (List<?>)parameter) {
			if(!(item instanceof ContainerSession)) continue;
			ContainerSession session = (ContainerSession)item;
			if(session.getStartsOn() == null) continue;

			calendar.setTime(session.getStartsOn());
			// Truncating to midnight makes a session at 09:00 and another at 14:30 on the same
			// date share one key.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Long day = calendar.getTimeInMillis();

			ArrayList<ContainerSession> sessionsDay = sessionsByDay.get(day);
			if(sessionsDay == null) {
				sessionsDay = new ArrayList<>();
				sessionsByDay.put(day, sessionsDay);
			}
			sessionsDay.add(session);
		}

		// Split into parallel lists so that a tab index finds its day and its sessions directly.
		for(Map.Entry<Long, ArrayList<ContainerSession>> entry : sessionsByDay.entrySet()) {
			_days.add(entry.getKey());
			_sessionsDays.add(entry.getValue());
		}
	}

	/**
	 * Sets the frame at once, with width 0 and the default bar height, so callers can read the
	 * height right after construction.
	 */
	@Override
	protected void loadView() {
		super.loadView();

		// The height is fixed here; later layouts change only the width.
		int height = Styles.heightDefault1();

		this.setBackgroundColor(Styles.color2());

		_viewScroll = new ObservableScrollViewHorizontal(getContext());
		addView(_viewScroll);
		_viewScroll.setHorizontalScrollBarEnabled(false);
		// The width is 0 until the first layout gives the header its bounds.
		_viewScroll.setLayoutParams(new Rect(0, 0, 0, height).toLayoutParams());

		_viewBar = new CustomView(getContext());
		_viewScroll.addView(_viewBar);
		_viewBar.setFrame(new Rect(0, 0, 0, height));

		View.OnClickListener listenerTab = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sessionsHeaderTabSelected(view);
			}
		};

		// Tabs are added in _days order, so _tabs.get(i) belongs to _sessionsDays.get(i).
		for(Long day : _days) {
			TextView viewTab = new TextView(getContext());
			_viewBar.addView(viewTab);
			_tabs.add(viewTab);
			viewTab.setGravity(Gravity.CENTER);
			viewTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeSmall());
			viewTab.setTextColor(Styles.colorWhite());
			viewTab.setTypeface(Styles.fontDefault());
			viewTab.setText(DateUtils.formatDateTime(getContext(), day, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL));
			viewTab.setOnClickListener(listenerTab);
		}

		_viewIndicator = new CustomView(getContext());
		// The indicator is added after the tabs, so it is drawn above them.
		_viewBar.addView(_viewIndicator);
		_viewIndicator.setBackgroundColor(Styles.color1());

		this.setFrame(new Rect(0, 0, 0, height));
	}

	/**
	 * Tabs share the width equally, but are never narrower than the widest day label plus one
	 * margin on each side; past that the bar is wider than the header and scrolls.
	 */
	@Override
	protected void customViewUpdateLayout() {
		super.customViewUpdateLayout();

		// _viewIndicator is the last child built in loadView, so null means the children are not
		// complete yet.
		if(_viewIndicator == null) return;

		Rect bounds = getBounds();
		_viewScroll.setLayoutParams(new Rect(0, 0, bounds.width(), bounds.height()).toLayoutParams());

		// With no days there is nothing to size, and returning here also keeps the division below
		// away from zero.
		if(_tabs.size() == 0) return;

		int margin = Styles.marginDefault();
		int widthTabMin = 0;

		for(TextView viewTab : _tabs) {
			// The very large max width lets each label measure at its natural one-line width.
			widthTabMin = Math.max(widthTabMin, customViewMeasureViewWithMaxWidth(viewTab, 9999999).width + margin * 2);
		}

		// Example: a 360 px header with 3 tabs gives 120 each, but if the widest label plus
		// margins is 150, each tab is 150 and the bar is 450 wide and scrolls.
		int widthTab = Math.max(bounds.width() / _tabs.size(), widthTabMin);

		for(int i = 0; i < _tabs.size(); i++) {
			_tabs.get(i).setLayoutParams(new Rect(widthTab * i, 0, widthTab, bounds.height()).toLayoutParams());
		}

		// The bar's full width is what gives the scroll view something to scroll.
		_viewBar.setFrame(new Rect(0, 0, widthTab * _tabs.size(), bounds.height()));

		// Bottom-aligned, four separators high, one margin shorter than the tab on each side.
		Rect frameIndicator = new Rect(0, 0, Math.max(0, widthTab - margin * 2), Styles.marginSeparator() * 4);
		frameIndicator.origin.y = bounds.height() - frameIndicator.height();
		_viewIndicator.setFrame(frameIndicator);

		// Runs after the indicator has its new frame, because updateState centres it from that
		// frame.
		updateState();
	}

	/**
	 * Marks the selected tab and centres the indicator under it.
	 */
	private void updateState() {
		for(int i = 0; i < _tabs.size(); i++) {
			TextView viewTab = _tabs.get(i);
			viewTab.setSelected(i == _indexSelected);
			viewTab.setTypeface(viewTab.isSelected() ? Styles.fontMedium() : Styles.fontDefault());

			// Before the first layout the indicator has no frame, so only the selection and the
			// fonts are updated.
			if(viewTab.isSelected() && _viewIndicator.getFrame() != null) {
				Rect frameTab = Rect.fromLayoutParams(viewTab.getLayoutParams());
				// Only x moves; the indicator keeps its bottom-aligned y.
				_viewIndicator.setCenter(new Point(frameTab.left() + frameTab.width() / 2, _viewIndicator.getCenter().y));
			}
		}
	}

	/**
	 * Selecting the day already shown does nothing; another day is selected and the listener told.
	 */
	private void sessionsHeaderTabSelected(View view) {
		// Views that are not tabs give -1 and are ignored.
		int index = _tabs.indexOf(view);
		if(index < 0 || index == _indexSelected) return;

		_indexSelected = index;
		updateState();

		if(_headerListener != null) {
			_headerListener.sessionHeaderVisibleSessionsChanged(this);
		}
	}
	//-----------------------------------------------------------------------------
	//--property getters / setters
	//-----------------------------------------------------------------------------
	/**
	 * Sessions of the selected day, or null when no session has a start date.
	 */
	public ArrayList<ContainerSession> getSessionsVisible() {
		// Without days, index 0 would be out of range.
		if(_sessionsDays.size() == 0) return null;
		return _sessionsDays.get(_indexSelected);
	}

	public void setHeaderListener(Listener listener) {
		_headerListener = listener;
	}
}
