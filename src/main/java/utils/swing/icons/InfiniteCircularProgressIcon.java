/*
 * An endless spinner built on the circular progress icon with up to three rings. Each frame
 * advances only the chosen ring's progress, and once past half, also its start if the ref reports
 * itself self-consuming, so the arc chases its own tail. When that ring completes, it is reset
 * with new colours and another visible ring is chosen and reset.
 */
package utils.swing.icons;

import java.util.Random;

import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.icons.colorproviders.PastelColorProvider;

public class InfiniteCircularProgressIcon extends CircularProgressIcon {

  private ProgressRef[] array;
  private final Random r = new Random();

  protected int chosen = 0;
  private double speed = .03;
  private final double MAX = 1;

  public InfiniteCircularProgressIcon(int w, int h) {
    this(w, h, new PastelColorProvider());
  }

  static class MetaProgressRef extends ProgressRef {
    boolean pickBackground = true;
    public MetaProgressRef() {
      super(0, true);
    }
  }

  public InfiniteCircularProgressIcon(int w, int h, ColorProvider colorProvider) {
    super(w, h, colorProvider);
    // Example: a thickness of 20 with w 48 gives 2 rings. The count is capped at 3, and if the
    // thickness exceeds w it becomes w/2 with a single ring.
    int N = w/getThickness();
    if (N > 3) {
      N = 3;
    }
    if (N == 0) {
      this.thick = w/2;
      N = 1;
    }
    reinitRingCount(N);
    // Finished refs must stay in the list because progress reuses them.
    setRemoveWhenDone(false);
  }

  /**
   * More rings get a higher speed per frame. chosen is wrapped to 0 when it falls outside the new
   * count.
   */
  public void reinitRingCount(int N) {
    if (N == 1) {
      speed = .03;
    } else if (N == 2) {
      speed = .035;
    } else if (N == 3) {
      speed = .04;
    }

    clearProgressRefs();

    this.array = new ProgressRef[N];
    if (chosen >= N) {
      chosen = 0;
    }
    for (int i = 0; i < N; i++) {
      array[i] = new MetaProgressRef();
      addProgressRef(array[i]);
    }
  }

  @Override
  public void setFrame(int f) {
    // Progress moves once per frame, before the base frame changes.
    progress();
    super.setFrame(f);
  }

  public void progress() {
    // Only rings that fit can be chosen next.
    int maxVisibleRings = getMaxVisibleRings();

    ProgressRef ref = array[chosen];

    if (ref.getActualProgress() < MAX) {
      ref.setProgress(ref.getActualProgress() + speed);
    }
    if (ref.getActualProgress() > .5 && ref.isSelfConsuming()) {
      ref.setStart(ref.getActualStart() + speed);
    }
    if (ref.isComplete()) {
      ref.reset();
      MetaProgressRef mref = (MetaProgressRef)ref;
      // When not self-consuming, the old foreground becomes the background. The new foreground
      // alternates between the provider's background and foreground colours.
      if (!ref.isSelfConsuming()) {
        mref.setBackground(mref.getForeground());
      }
      mref.setForeground(mref.pickBackground ? colorProvider.nextBackgroundColor(0) : colorProvider.nextColor(0));
      mref.pickBackground = !mref.pickBackground;

      // r.nextInt gives 0 to max - 1 and is raised to at least 1, so the same ring is never picked
      // again. Example: max 3 and chosen 0 with a draw of 2 give 2.
      if (maxVisibleRings > 2) {
        int rint = Math.max(r.nextInt(maxVisibleRings), 1);
        chosen = (chosen + rint) % maxVisibleRings;
      } else if (maxVisibleRings > 1) {
        chosen = (chosen + 1) % maxVisibleRings;
      }
      mref = (MetaProgressRef)array[chosen];
      mref.reset();
    }
  }
}
