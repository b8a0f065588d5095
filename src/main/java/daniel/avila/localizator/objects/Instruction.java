/*
 * One route step: distance, duration and instruction text are kept as given strings, and a
 * maneuver keyword is turned by getIdManeuver into the drawable resource id of its icon. Setters
 * replace the values with no checks.
 */
package daniel.avila.localizator.objects;

import daniel.avila.localizator.R;

public class Instruction {
	private String _distance;
	private String _duration;
	private String _instruction;
	private String _maneuver;

	public Instruction(String distance, String duration, String instruction, String maneuver) {
		_distance = distance;
		_duration = duration;
		_instruction = instruction;
		_maneuver = maneuver;
	}

	/**
	 * Matches the keyword exactly and case-sensitively. A null or unlisted keyword, such as
	 * "uturn-left" or "Turn-Left", keeps the blank icon. Each branch tests plain equality, so the
	 * order of the checks does not change the result.
	 */
	public int getIdManeuver() {
		int idManeuver = R.drawable.instruction_blank;
		
		if (_maneuver != null) {
			if (_maneuver.equals("ferry")) {
				idManeuver = R.drawable.ferry;
			} else if (_maneuver.equals("ferry-train")) {
				idManeuver = R.drawable.ferry_train;
			} else if (_maneuver.equals("fork-left")) {
				idManeuver = R.drawable.fork_left;
			} else if (_maneuver.equals("fork-right")) {
				idManeuver = R.drawable.fork_right;
			} else if (_maneuver.equals("merge")) {
				idManeuver = R.drawable.merge;
			} else if (_maneuver.equals("ramp-left")) {
				idManeuver = R.drawable.ramp_left;
			} else if (_maneuver.equals("ramp-right")) {
				idManeuver = R.drawable.ramp_right;
			} else if (_maneuver.equals("roundabout-right")) {
				idManeuver = R.drawable.roundabout_right;
			} else if (_maneuver.equals("roundabout-left")) {
				idManeuver = R.drawable.roundabout_left;
			} else if (_maneuver.equals("turn-left") || _maneuver.equals("keep-left")) {
				idManeuver = R.drawable.turn_left;
			} else if (_maneuver.equals("turn-right") || _maneuver.equals("keep-right")) {
				idManeuver = R.drawable.turn_right;
			} else if (_maneuver.equals("turn-sharp-left")) {
				idManeuver = R.drawable.turn_sharp_left;
			} else if (_maneuver.equals("turn-sharp-right")) {
				idManeuver = R.drawable.turn_sharp_right;
			} else if (_maneuver.equals("turn-slight-left")) {
				idManeuver = R.drawable.turn_slight_left;
			} else if (_maneuver.equals("turn-slight-right")) {
				idManeuver = R.drawable.turn_slight_right;
			} else if (_maneuver.equals("straight")) {
				idManeuver = R.drawable.straight;
			}
		}
		return idManeuver;
	}

	public String getDistance() {
		return _distance;
	}

	public void setDistance(String distance) {
		this._distance = distance;
	}

	public String getDuration() {
		return _duration;
	}

	public void setDuration(String duration) {
		this._duration = duration;
	}

	public String getInstruction() {
		return _instruction;
	}

	public void setInstruction(String instruction) {
		this._instruction = instruction;
	}

	public String getManeuver() {
		return _maneuver;
	}

	public void setManeuver(String maneuver) {
		this._maneuver = maneuver;
	}
}
