/*
 * Base class for the pairing steps: it holds the PairNewSparkController that a caller sets, for
 * subclasses to bind to their views.
 */
package com.renreria.mate.fragment.settings;

import androidx.fragment.app.Fragment;

import com.renreria.mate.controller.PairNewSparkController;

/**
 * Base fragment for the Pair New Spark flow
 */
public class FragmentPairNewSpark extends Fragment {

	protected PairNewSparkController pairNewSparkController;
	
	public void setPairNewSparkController(PairNewSparkController pairNewSparkController) {
		this.pairNewSparkController = pairNewSparkController;
	}
}
