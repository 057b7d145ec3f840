/*
 * Awards gamification bonus points for a user action and tells the user about them.
 * consumeBonusPoints first checks that feature 25 is enabled and that the
 * "block_gamification_admin" flag is off. It then collects the earned bonus rules from
 * GamificationDAO, merging rules from a related action for some action types, and posts each rule
 * through GamificationAPI. When the summed points are positive, it either shows a crouton at the
 * top of the activity or, on request, sends a local broadcast after a short delay.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.gamification.GamificationAPI;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

public class CroutonUtil {

	/**
	 * One earned bonus rule as returned by GamificationDAO; its point values are summed for the
	 * message.
	 */
	public static class BonusRule {
		public String id;
		public int masterRuleId;
		public int point;
	}

	public static void showCroutonOnTop(final Activity activity, String points) {
		View croutonView = activity.getLayoutInflater().inflate(
				R.layout.croutom_custom_view, null);
		CustomTextView txtLable = (CustomTextView) croutonView
				.findViewById(R.id.txtLable);
		// App string 1411 holds the placeholder "%1$@#", which is replaced by the points.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				AppStringsDAO.getAppString(
						activity,
						1411).replace(
						"%1$@#",
						points));
		// the points are bolded where the placeholder stood in the message text
		int start = AppStringsDAO.getAppString(activity, 1411).indexOf("%1$@#");
		// The span starts where the placeholder stood and is as long as the points text. If the
		// message were "Won %1$@#" with "15", the span would cover indexes 4 to 6. A message
		// without the placeholder gets no bold.
		if (start >= 0)
			spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
				start,
				start + points.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		txtLable.setText(spannableStringBuilder);
		final Crouton crouton = Crouton.make(activity, croutonView);
		crouton.show(200);
		// Tapping the message hides the crouton early.
		croutonView.findViewById(
				R.id.msgLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Crouton.hide(crouton);
					}
				});
	}
	public static void consumeBonusPoints(final Activity activity,final int actionType) {
		consumeBonusPoints(activity, actionType, null, null);
	}

	public static void consumeBonusPoints(final Activity activity,final int actionType,String ruleId, RuleMatch ruleMatch) {
		consumeBonusPoints(activity, actionType, ruleId, ruleMatch, false);
	}

	/**
	 * The shorter overloads pass a null ruleId and RuleMatch and send no broadcast.
	 */
	public static void consumeBonusPoints(final Activity activity,final int actionType,String ruleId, RuleMatch ruleMatch, boolean sendBroadcast) {
		if (CommonsDAO.hasFeature(
				25)
				&& !SharedPreferenceUtil.getBoolean(
						"block_gamification_admin",
						false)) {
			ArrayList<BonusRule> rules = GamificationDAO.getEarnedBonusByRule(actionType, ruleId, ruleMatch, null);
			// some actions also collect the bonus rules of a related action
			if (actionType == 3 || actionType == 1) {
				rules = GamificationDAO.getEarnedBonusByRule(
						2,
						ruleId,
						ruleMatch,
						rules);
			}
			// For action 7, the extra lookup for action 5 always uses exact matching, whatever
			// ruleMatch the caller gave; action 8 does the same with action 6.
			if (actionType == 7) {
				rules = GamificationDAO.getEarnedBonusByRule(
						5,
						ruleId,
						RuleMatch.Exact,
						rules);
			}
			if (actionType == 8) {
				rules = GamificationDAO.getEarnedBonusByRule(
						6,
						ruleId,
						RuleMatch.Exact,
						rules);
			}

			if (rules != null && rules.size() > 0) {
				int totatlEarnedPoints = 0;
				// Every rule is posted to the server, including any worth 0 points, even when the
				// total ends up 0 and nothing is shown.
				for (BonusRule bonusRule : rules) {
					totatlEarnedPoints = totatlEarnedPoints + bonusRule.point;
					GamificationAPI.postBonusActivity(
							activity,
							bonusRule);
				}
				if (totatlEarnedPoints > 0) {
					if (!sendBroadcast) {
						showCroutonOnTop(activity,
								String.valueOf(totatlEarnedPoints));
					} else {
						// The broadcast runs on a new thread because EarnPointBroadcast sleeps
						// before sending.
						new Thread(new EarnPointBroadcast(activity,
								totatlEarnedPoints)).start();
					}
				}
			}
		}
	}

	public enum RuleMatch {
		Exact, Contains;
	}

	/**
	 * Waits 500 ms, then sends the total in a local broadcast; if the sleep is interrupted, the
	 * broadcast is still sent.
	 */
	private static class EarnPointBroadcast implements Runnable {
		private final Context context;
		private final int totalPointsEarned;

		EarnPointBroadcast(Context context, int totalPointsEarned) {
			this.context = context;
			this.totalPointsEarned = totalPointsEarned;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(
					"BaseActivity.Earn_Points");
			intent.putExtra(
					"extra_earned_points",
					totalPointsEarned);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
