package com.syrorio.shelp.util.feedback;

import java.util.ArrayList;

/**
 * Told what the user does with a mass job panel: retry some jobs, cancel the run or close it.
 */
public interface MassJobListener {
  public void retry(ArrayList<String> jobIds);

  public void cancelled();

  public void closed();
}
