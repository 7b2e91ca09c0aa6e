/*
 * Direction of keep-alive tuning, mapped from PollIntervalTuner's level counter.
 */
package com.lenovo.lsf.push.service;

enum TuningState {
	UP, DEUCE, DOWN
}
