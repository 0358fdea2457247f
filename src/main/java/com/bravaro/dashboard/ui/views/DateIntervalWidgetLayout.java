/*
 * Shows a horizontal bar with back and forward arrows around a spinner whose closed text is the
 * current date range. The range lives in a static TimeInterval that every instance shares. Spinner
 * rows 0 to 3 rebuild it as today, yesterday, last week or last month, and row 4 opens
 * CalendarDialog, whose apply button writes the picked dates into the same TimeInterval. The
 * arrows shift the range by its own length through roll. Every change first refreshes the adapter,
 * then posts one callback to the listener through a Handler on the main looper, replacing any
 * callback still pending.
 */
package com.bravaro.dashboard.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.timessquare.CalendarPickerView;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.util.DateTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * A layout that displays a selectable date-time interval
 */
public class DateIntervalWidgetLayout extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Day each week starts on. TimeInterval puts from on this day and to on the day before it,
     * wrapping to SATURDAY when this equals Calendar.SUNDAY, which is 1.
     */
    public static int FIRST_WEEK_DAY = Calendar.MONDAY;

	/**
	 * Static, so a newly built widget reselects the row last chosen in any instance.
	 */
	public static int prevPosition = 0;

	/**
	 * Shared by all instances and read by the adapter, the dialog and the listener callback, so a
	 * range outlives the widget that set it.
	 */
	public static TimeInterval mTimeInterval = new TimeInterval();
	private OnDateIntervalChanged mListener;
    private static ArrayAdapter mAdapter;
    /**
     * True until the first onItemSelected after init. That first call keeps an existing custom
     * range instead of overwriting it with the row's preset.
     */
    private static boolean isAfterInit = true;

	/**
	 * <code>mSelect</code> is the spinner used to choose the interval from the drop-down
	 */
	private Spinner mSelect;

	public DateIntervalWidgetLayout(Context context) {
		super(context);
		init();
	}

	public DateIntervalWidgetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DateIntervalWidgetLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init();
	}

	public void showInvalidIntervalToast() {
		Toast.makeText(getContext(), getContext().getString(R.string.wrong_interval), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds the left arrow, then a spinner that takes the remaining width through zero width and
	 * weight 1, then the right arrow.
	 */
	private void init() {
        setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		ImageView left = new ImageView(getContext());
		ImageView right = new ImageView(getContext());
		left.setId(R.id.left);
		right.setId(R.id.right);
		left.setImageResource(R.drawable.ic_arrow_left);
		right.setImageResource(R.drawable.ic_arrow_right);
		left.setPadding(20, 0, 20, 0);
		right.setPadding(20, 0, 20, 0);
		// Both arrows share onClick, which tells them apart by id.
		left.setOnClickListener(this);
		right.setOnClickListener(this);

        mSelect = new NDSpinner(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        mSelect.setLayoutParams(layoutParams);
        String[] intervals = getResources().getStringArray(R.array.intervals);
        mAdapter = new DateIntervalAdapter(getContext(), intervals);
		mSelect.setAdapter(mAdapter);
        mSelect.setOnItemSelectedListener(this);
        // Restoring prevPosition leads to onItemSelected, which is handled by the isAfterInit
        // branch.
        mSelect.setSelection(prevPosition);

		addView(left);
        addView(mSelect);
		addView(right);

		// fireDataChangeEvent uses this handler only when a listener is set, so a listener
		// attached after construction still finds it.
		mHandler = new Handler(getContext().getMainLooper());
        // Reset on every build so the next selection event is treated as the initial one.
        isAfterInit = true;
	}

    /**
     * Only the closed spinner view is customised: getView ignores position and shows the shared
     * interval, while dropdown rows keep the labels from the intervals array.
     */
    public static class DateIntervalAdapter extends ArrayAdapter<String>
    {
        Context mContext;
        DateFormat dateFormat;

        public DateIntervalAdapter(Context context, String[] intervals) {
            super(context,  android.R.layout.simple_spinner_dropdown_item, intervals);
            mContext = context;
            // Locale date format from the device settings, switched to the user's time zone so
            // printed days match the Calendar fields set in TimeInterval.
            dateFormat  = android.text.format.DateFormat.getDateFormat(getContext());
            dateFormat.setTimeZone(DateTime.getSimpleTimeZone());
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Compares only DAY_OF_YEAR. For example, a range from 00:00 to 23:59:59 of one day prints
         * a single date, while two days print "from - to".
         */
        public String getFormatDateInterval(Calendar from, Calendar to) {
            return  from.get(Calendar.DAY_OF_YEAR) == to.get(Calendar.DAY_OF_YEAR) ? dateFormat.format(from.getTime()) : dateFormat.format(from.getTime()) + " - " + dateFormat.format(to.getTime());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.interval_spinner_view, null);
            TextView text = (TextView) view.findViewById(R.id.text);
			// The text comes from the static mTimeInterval, so notifyDataSetChanged is what
			// refreshes the label after the range changes.
			text.setText(getFormatDateInterval(mTimeInterval.getFrom(), mTimeInterval.getTo()));
            return view;
        }
    }

	public void setOnDateIntervalChangedListener(OnDateIntervalChanged listener) {
		mListener = listener;
	}

	/**
	 * Maps rows 0 to 3 onto presets. Any other position, such as 4 for the custom range, leaves
	 * the interval unchanged.
	 */
	public void updateTimeInterval(int newPosition) {
		if (newPosition == 0) // Today
			mTimeInterval.setToday();
		else if (newPosition == 1) // Yesterday
			mTimeInterval.setYesterday();
		else if (newPosition == 2) // Last week
			mTimeInterval.setLastWeek();
		else if (newPosition == 3) // Last month
			mTimeInterval.setLastMonth();
	}

    /**
     * Computes the picker's visible range and initial selection, then shows CalendarDialog. The
     * dialog itself stores the chosen range, and this listener only announces it.
     */
    private void showDateRangeDialog() {
        long time;
        if (Session.getInstance().getServerTime() != 0) {
            // Server time is held in seconds, and zero means it is not yet known, so device time
            // is used instead.
            time = Session.getInstance().getServerTime() * 1000;        // read time in ms
        } else {
            time = System.currentTimeMillis();
        }
        // Set three months ago for start date
        Calendar startDate = Calendar.getInstance();
        // Shifts the instant by the user-zone offset minus the device-zone offset, so a
        // device-zone Calendar shows the user's wall-clock fields. For example, with the user at
        // UTC+3 and the device at UTC+1, 7200000 ms are added.
        int userOffset = DateTime.getSimpleTimeZone().getOffset(time);
        int defaultOffset = startDate.getTimeZone().getOffset(time);
        long offset = userOffset - defaultOffset + time;
        startDate.setTimeInMillis(offset);
        // The first day of the month three months back becomes the earliest visible day.
        startDate.add(Calendar.MONTH, -3);
        startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));

        // Set Tomorrow date for finish date
        Calendar finishDate = Calendar.getInstance();
        userOffset = DateTime.getSimpleTimeZone().getOffset(time);
        defaultOffset = finishDate.getTimeZone().getOffset(time);
        offset = userOffset - defaultOffset + time;
        finishDate.setTimeInMillis(offset);
        // Tomorrow, in the user's wall time, is the last visible day.
        finishDate.add(Calendar.DAY_OF_YEAR, 1);

        Calendar startSelectionDate = Calendar.getInstance();
        // Applies the same zone shift to the stored start, so the picker, which works in the
        // device zone, highlights the day the user sees.
        startSelectionDate.setTimeInMillis(mTimeInterval.from.getTimeInMillis() + (mTimeInterval.from.getTimeZone().getOffset(mTimeInterval.from.getTimeInMillis())
                - startSelectionDate.getTimeZone().getOffset(startSelectionDate.getTimeInMillis())));
        Date startSelection = startSelectionDate.getTime();
        // If the selection starts before the three-month window, the window is widened back to it,
        // keeping the selection inside the range given to the picker.
        startDate = (startDate.after(startSelectionDate)) ? (Calendar) startSelectionDate.clone() : startDate;

        // Offset is taken at the start selection time
        Calendar finishSelectionDate = (Calendar) startSelectionDate.clone();
        finishSelectionDate.setTimeInMillis(mTimeInterval.to.getTimeInMillis() + (mTimeInterval.to.getTimeZone().getOffset(mTimeInterval.to.getTimeInMillis()) - finishSelectionDate.getTimeZone().getOffset(finishSelectionDate.getTimeInMillis())));
        Date finishSelection = finishSelectionDate.getTime();
        // Likewise, the window is extended forward when the selection ends after tomorrow.
        finishDate = (finishDate.before(finishSelectionDate)) ? (Calendar) finishSelectionDate.clone() : finishDate;

        Bundle args = new Bundle();
        // type picks the calendar layout in onCreateView; any other value gets DialogFragment's
        // default view.
        args.putInt("type", CalendarDialog.CALENDAR_DIALOG);
        args.putSerializable(CalendarDialog.START_DATE, startDate.getTime());
        args.putSerializable(CalendarDialog.FINISH_DATE, finishDate.getTime());
        args.putSerializable(CalendarDialog.START_SELECTION, startSelection);
        args.putSerializable(CalendarDialog.FINISH_SELECTION, finishSelection);

        CalendarDialog dialog = CalendarDialog.newInstance(args);
        dialog.setOnSelectListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                fireDataChangeEvent();
            }
        });
        // Requires the hosting context to be a FragmentActivity, or the cast throws.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "calendar");
    }

	/**
	 * Holds the range as two Calendars in the user's time zone plus a type that decides how roll
	 * moves it. Every preset reads the server time anew, and roll stops at the end of the current
	 * day, so both follow the clock past midnight.
	 */
	public static class TimeInterval {
		public enum Type {day, week, month, custom};

		private Calendar from;
		private Calendar to;
		/**
		 * 23:59:59 of the current day, renewed by roll. roll refuses any range that would pass it.
		 */
		private Calendar todayMidnight;
		private Type type = Type.day;
		/**
		 * True once roll or setCustom has changed the range; every preset resets it to false.
		 */
		private boolean isCustomIntervalSet;
        private long serverTime;

		public TimeInterval () {
            // Runs before todayMidnight exists, which is safe because setToday reads only
            // serverTime, which its clear sets.
            setToday();
            todayMidnight = Calendar.getInstance(DateTime.getSimpleTimeZone());
            todayMidnight.setTimeInMillis(serverTime);
            todayMidnight.setFirstDayOfWeek(FIRST_WEEK_DAY);
            todayMidnight.set(Calendar.HOUR_OF_DAY, 23);
            todayMidnight.set(Calendar.MINUTE, 59);
            todayMidnight.set(Calendar.SECOND, 59);
            todayMidnight.set(Calendar.MILLISECOND, 0);
		}

		public boolean isCustomIntervalSet() {
			return isCustomIntervalSet;
		}

		/**
		 * The pair {from, to} in epoch milliseconds, as handed to the listener.
		 */
		public long[] getInterval() {
			return new long[] {from.getTimeInMillis(), to.getTimeInMillis()};
		}

		public Calendar getTodayMidnight() {
			return todayMidnight;
		}

		/**
		 * Returns the live Calendar, so changes to it change the shared range.
		 */
		public Calendar getFrom() {
			return from;
		}

		public Calendar getTo() {
			return to;
		}

		/**
		 * Reads the server time (device time until it is known) into serverTime and replaces both
		 * ends with new Calendars at it, in the user's zone and with the
		 * configured week start. Every preset starts from here, so earlier edits never carry over.
		 */
		private void clear() {
            serverTime = Session.getInstance().getServerTime() != 0 ? Session.getInstance().getServerTime() * 1000 : System.currentTimeMillis();
            SimpleTimeZone userTimeZone = DateTime.getSimpleTimeZone();

            from = Calendar.getInstance(userTimeZone);
            from.setTimeInMillis(serverTime);
            from.setFirstDayOfWeek(FIRST_WEEK_DAY);
            to = Calendar.getInstance(userTimeZone);
            to.setTimeInMillis(serverTime);
            to.setFirstDayOfWeek(FIRST_WEEK_DAY);
        }

		/**
		 * Moves the range one step forward or back according to type. Returns false and restores
		 * the old ends if either end would pass todayMidnight.
		 */
		public boolean roll(boolean isForward) {
			int amount = isForward ? 1 : -1;
			todayMidnight = new TimeInterval().todayMidnight;

			boolean isOk = true;
			
			// Copies kept so a refused step can be undone.
			Calendar fromTmp = (Calendar) from.clone();
			Calendar toTmp = (Calendar) to.clone();

			switch (type) {
			case day: {
				from.add(Calendar.DAY_OF_YEAR, amount);
				to.add(Calendar.DAY_OF_YEAR, amount);
				break;
			}
			case week: {
				from.add(Calendar.WEEK_OF_YEAR, amount);
				to.add(Calendar.WEEK_OF_YEAR, amount);

				// After moving a week, snaps from to the week's first day and to to its last. With
				// FIRST_WEEK_DAY Monday (2), to becomes Sunday (1) at the end of that week.
				from.set(Calendar.DAY_OF_WEEK, FIRST_WEEK_DAY);
				to.set(Calendar.DAY_OF_WEEK, FIRST_WEEK_DAY == Calendar.SUNDAY ? Calendar.SATURDAY : FIRST_WEEK_DAY - 1);

                // Clips a current, unfinished week to the end of today. Because after is false for
                // equal times, the clipped range still passes the check below.
                if (to.after(todayMidnight)) {
                    to = (Calendar) todayMidnight.clone();
                }
				break;
			}
			case month: {
				from.add(Calendar.MONTH, amount);
				// from moves to day 1 of the target month and to moves to that month's last day,
				// keeping their times. For example, stepping back from March gives February 1 and
				// February 28 or 29.
				from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));

				to.add(Calendar.MONTH, amount);
				to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                if (to.after(todayMidnight)) {
                    to = (Calendar) todayMidnight.clone();
                }
				break;
			}
			case custom: {
				// The step is the range length plus one second, because to ends at :59:59. For
				// example, a one-day range of 00:00:00 to 23:59:59 gives 86399000 + 1000 =
				// 86400000 ms, exactly one day.
				long interval = (to.getTimeInMillis() - from.getTimeInMillis() + 1000) * amount;

				from.setTimeInMillis(from.getTimeInMillis() + interval);
				to.setTimeInMillis(to.getTimeInMillis() + interval);
                if (to.after(todayMidnight)) {
                    to = (Calendar) todayMidnight.clone();
                }
				break;
			}
			}

            // to has already been clipped, so a refusal here comes mainly from from passing today,
            // as when rolling forward from the current day.
            if (from.after(todayMidnight) || to.after(todayMidnight)) {
                from = fromTmp;
                to = toTmp;
                isOk = false;
            } else {
                // A shifted range no longer matches its spinner row, so onItemSelected treats it
                // as custom.
                isCustomIntervalSet = true;
            }
			
			return isOk;
		}

		/**
		 * Uses only the first and last of the picked dates, so dates must hold at least one
		 * element. The range ends at 23:59:59 of the last picked day.
		 */
		public void setCustom(List<Date> dates) {
			clear();
			Calendar fromTmp = Calendar.getInstance();
			Calendar toTmp = Calendar.getInstance();


			fromTmp.setTime(dates.get(0));
			// Adds the device-zone offset and subtracts the user-zone offset, the reverse of
			// showDateRangeDialog, so a picked device-zone midnight becomes midnight in the user's
			// zone.
			from.setTimeInMillis(dates.get(0).getTime() + (fromTmp.getTimeZone().getOffset(fromTmp.getTimeInMillis()) - from.getTimeZone().getOffset(from.getTimeInMillis())));

			toTmp.setTime(dates.get(dates.size() - 1));
			// Adding 86400 * 1000 - 1000 moves the last picked midnight to 23:59:59 of the same
			// day.
			to.setTimeInMillis(dates.get(dates.size() - 1).getTime() + (toTmp.getTimeZone().getOffset(toTmp.getTimeInMillis()) - to.getTimeZone().getOffset(to.getTimeInMillis())) + Constants.DAY_IN_MS - 1000);

			isCustomIntervalSet = true;
			type = Type.custom;
		}

		public void setToday() {
			clear();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);

			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);

			type = Type.day;
			isCustomIntervalSet = false;
		}

		public void setYesterday() {
			clear();
			// Both ends step back one day before their times are set, so Calendar handles month
			// and year boundaries.
			from.add(Calendar.DAY_OF_YEAR, -1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);

			to.add(Calendar.DAY_OF_YEAR, -1);
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);

			type = Type.day;
			isCustomIntervalSet = false;
		}

		/**
		 * Calculates and sets last week start and finish dates
		 */
		public void setLastWeek() {
			clear();
			from.add(Calendar.WEEK_OF_YEAR, -1);
			// Forces the calendar fields to be recomputed before the day of week is set
			from.getTime();
			from.set(Calendar.DAY_OF_WEEK, DateIntervalWidgetLayout.FIRST_WEEK_DAY);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);

			to.add(Calendar.WEEK_OF_YEAR, -1);
			to.getTime();
			// The day before FIRST_WEEK_DAY, wrapping 1 to SATURDAY (7), closes the week.
			to.set(Calendar.DAY_OF_WEEK, FIRST_WEEK_DAY == Calendar.SUNDAY ? Calendar.SATURDAY : FIRST_WEEK_DAY - 1);
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);

			type = Type.week;
			isCustomIntervalSet = false;
		}

		/**
		 * Calculates and sets last month start and finish dates
		 */
		public void setLastMonth() {
			clear();
            from.add(Calendar.MONTH, -1);
            // After the month step, moves to day 1 of the previous month.
            from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
			to.add(Calendar.MONTH, -1);
			// getActualMaximum reads the length of the month reached by the step, for example 30
			// for April.
			to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 0);

			type = Type.month;
			isCustomIntervalSet = false;
		}
	}
	
	/**
	 * Shows a range picker bounded by START_DATE and FINISH_DATE, preselecting START_SELECTION to
	 * FINISH_SELECTION. When apply is pressed, it writes the final choice into the shared
	 * mTimeInterval.
	 */
	public static class CalendarDialog extends DialogFragment {
		public static final int CALENDAR_DIALOG = 3;
		public static final String START_DATE = "START_DATE";
		public static final String FINISH_DATE = "FINISH_DATE";
        public static final String START_SELECTION = "START_SELECTION";
        public static final String FINISH_SELECTION = "FINISH_SELECTION";

        private View.OnClickListener mListener;

        public static CalendarDialog newInstance(Bundle args) {
			CalendarDialog f = new CalendarDialog();
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The fragment is retained across configuration changes, so mListener survives with
			// it.
			setRetainInstance(true);
		}

        /**
         * Detaches the dismiss listener of a retained dialog before its view is destroyed.
         */
        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance())
                getDialog().setOnDismissListener(null);
            super.onDestroyView();
        }

        public void setOnSelectListener(View.OnClickListener listener) {
            mListener = listener;
        }

        /**
         * Prints one date when the list has a single entry or both ends fall on the same calendar
         * day, otherwise "first - last".
         */
        public String getFormattedDatesText(List<Date> dates) {
            String text;
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            Date first = dates.get(0);
            Date last = dates.get(dates.size() - 1);
            if ((dates.size() == 1) || (first.getDate() == last.getDate() && first.getMonth() == last.getMonth() && first.getYear() == last.getYear())) {
                text = dateFormat.format(dates.get(0));
            } else {
                text = dateFormat.format(dates.get(0)) + " - " + dateFormat.format(dates.get(dates.size() - 1));
            }
            return text;
        }

		@Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v;
			int type = getArguments().getInt("type");
			if (type == CALENDAR_DIALOG) {
                LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.calendar_dialog, container, false);
                v = dialog;
                final TextView selectedDateText = (TextView)dialog.findViewById(R.id.selected_date);
                final CalendarPickerView dialogCalendar = (CalendarPickerView) dialog.findViewById(R.id.calendar_view);

                Date startDate = (Date) getArguments().getSerializable(START_DATE);
                Date finishDate = (Date) getArguments().getSerializable(FINISH_DATE);
                List<Date> dates = new ArrayList<Date>();
                dates.add((Date) getArguments().getSerializable(START_SELECTION));
                dates.add((Date) getArguments().getSerializable(FINISH_SELECTION));

                selectedDateText.setText(getFormattedDatesText(dates));

				// Any exception while setting up the picker is only printed, so the dialog still
				// opens.
				try {
                    dialogCalendar.init(startDate, finishDate)
						.inMode(CalendarPickerView.SelectionMode.RANGE)
						.withSelectedDates(dates);

				} catch (Exception e) {
					e.printStackTrace();
				}

				dialogCalendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

					@Override
					public void onDateUnselected(Date date) {
					}
					
					@Override
					public void onDateSelected(Date date) {
						List<Date> dates = dialogCalendar.getSelectedDates();
						if (dates != null && dates.size() > 0) {
                            // Writes the current picks back into the arguments, so a recreated
                            // view starts from them.
                            getArguments().putSerializable(START_SELECTION, dates.get(0));
                            getArguments().putSerializable(FINISH_SELECTION, dates.get(dates.size() - 1));

                            selectedDateText.setText(getFormattedDatesText(dates));
						}
					}
				});

                getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialogCalendar.fixDialogDimens();
                    }
                });

                //get rid of the dialog title bar
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                View doneButton = dialog.findViewById(R.id.apply);
                doneButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // mTimeInterval is updated before the listener runs, so the listener's
                        // callback reads the new range.
                        getDialog().dismiss();
                        mTimeInterval.setCustom(dialogCalendar.getSelectedDates());
                        if (mListener != null) {
                            mListener.onClick(view);
                        }
                    }
                });
			} else {
				v = super.onCreateView(inflater, container, savedInstanceState);
			}
			return v;
		}
	}
	
	/**
	 * The first event after init keeps a custom range and otherwise reapplies the row's preset.
	 * Later events open the calendar for row 4 and apply the preset for any other row. Every path
	 * except row 4 reports at once.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (isAfterInit) {
            isAfterInit = false;
            if (!mTimeInterval.isCustomIntervalSet()) {
                updateTimeInterval(position);
            }
            fireDataChangeEvent();
        } else if (position == 4) {
            showDateRangeDialog();
        } else {
            updateTimeInterval(position);
            fireDataChangeEvent();
        }

		// Recorded even for row 4. On a rebuild, that row's first event goes through the
		// isAfterInit branch and does not reopen the dialog.
		prevPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    /**
     * Reads the interval when it runs, not when it is posted, so a delayed post reports the latest
     * range.
     */
    private Runnable dateChangedRunnable = new Runnable() {
        @Override
        public void run() {
            mListener.dateIntervalChanged(mTimeInterval.getInterval());
        }
    };

    private Handler mHandler;

    private void fireDataChangeEvent() {
		fireDataChangeEvent(0);
	}

    /**
     * The spinner text refreshes at once, but the listener is debounced. A pending post is removed
     * first, so several arrow taps within the 1000 ms delay give one callback for the final range.
     */
    private void fireDataChangeEvent(long delay) {
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mHandler.removeCallbacks(dateChangedRunnable);
            mHandler.postDelayed(dateChangedRunnable, delay);
        }
    }

	@Override
	public void onClick(View view) {
		// The right arrow rolls forward; any other id rolls back.
		boolean isOk = mTimeInterval.roll(view.getId() == R.id.right);
		if (isOk) {
			fireDataChangeEvent(1000);
		} else {
			showInvalidIntervalToast();
		}		
	}
	
	/**
	 * Receives {from, to} in epoch milliseconds, called on the main thread through the main-looper
	 * handler.
	 */
	public interface OnDateIntervalChanged {
		void dateIntervalChanged(long[] interval);
	}
}
