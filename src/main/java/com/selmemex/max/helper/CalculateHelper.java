package com.selmemex.max.helper;

import android.content.Context;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;

import java.util.List;

/** Burn and distance from steps, with the body of the profile in use. */
public class CalculateHelper {

	/** kcal for step steps, with the saved profile's height and weight. */
	public static double calculateBurn(Context context, int step) {
		Profile profile = getProfile(context);
		return calculateBurn(getGender(profile), getHeight(profile), getWeight(profile), step);
	}

	/**
	 * The app's formula (ActivityFragment.getBurnValue): 0.53 * height + 0.58 * weight + 0.04 *
	 * steps - 135, 0 for no steps and never below 0. 175 cm, 60 kg, 1000 steps give 32.55.
	 */
	public static double calculateBurn(int gender, double height, double weight, int step) {
		if (step == 0) {
			return 0;
		}
		double calorie = 0.53 * height + 0.58 * weight + 0.04 * step - 135;
		return calorie < 0 ? 0 : calorie;
	}

	/** km for step steps; the stride is height * 0.45 cm (78.75 cm at 175 cm). */
	public static double calculateDistance(Context context, int step) {
		double stride = getHeight(getProfile(context)) * 0.45;
		return step * stride / 100000;
	}

	/** Sets each hour's burn from its steps and returns the same list. */
	public static List<HistoryHour> calculateAllBurn(Context context, List<HistoryHour> historyHourList) {
		Profile profile = getProfile(context);
		for (HistoryHour history : historyHourList) {
			history.setBurn(calculateBurn(getGender(profile), getHeight(profile), getWeight(profile), history.getStep()));
		}
		return historyHourList;
	}

	private static Profile getProfile(Context context) {
		String name = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		return DatabaseProvider.queryProfile(context, name);
	}

	private static int getGender(Profile profile) {
		return profile != null ? profile.getGender() : ParserHelper.DEFAULT_GENDER;
	}

	// A missing profile or a 0 field falls back to the defaults.
	private static double getHeight(Profile profile) {
		return profile != null && profile.getHeight() != 0 ? profile.getHeight() : ParserHelper.DEFAULT_HEIGHT;
	}

	private static double getWeight(Profile profile) {
		return profile != null && profile.getWeight() != 0 ? profile.getWeight() : ParserHelper.DEFAULT_WEIGHT;
	}
}
