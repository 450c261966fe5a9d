/*
 * Registry that maps string ids to target classes, filled with the built-in targets when the
 * shared INSTANCE is created. Lookups go through the id map. The parallel list keeps registration
 * order, which getTargetInstances follows when it builds one fresh instance of every class. New
 * instances are created by reflection, so each class needs an accessible no-argument constructor,
 * and only the resource bundle is set on them.
 */
package utils.loggingframework.targets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import utils.loggingframework.targets.command.CommandTarget;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.loggingframework.targets.email.EmailTarget;
import utils.loggingframework.targets.file.FileTarget;
import utils.loggingframework.targets.httppost.HTTPPostTarget;

public class TargetRepository {
  public static TargetRepository INSTANCE = new TargetRepository();

  private HashMap<String, Class<? extends AbstractTarget>> idToTargetMap = new HashMap<String, Class<? extends AbstractTarget>>();
  private ArrayList<Class<? extends AbstractTarget>> targetClasses = new ArrayList<Class<? extends AbstractTarget>>();

  private TargetRepository() {
    addTarget("DoNothing", DoNothing.class);
    addTarget("FileTarget", FileTarget.class);
    addTarget("EmailTarget", EmailTarget.class);
    addTarget("CommandTarget", CommandTarget.class);
    addTarget("HTTPPostTarget", HTTPPostTarget.class);
  }

  public void addTarget(String id, Class<? extends AbstractTarget> targetClazz) {
    // The first class registered under an id wins, and a later call with the same id changes
    // neither the map nor the list.
    if (!idToTargetMap.containsKey(id)) {
      idToTargetMap.put(id, targetClazz);
      targetClasses.add(targetClazz);
    }
  }

  public Class<? extends AbstractTarget> getTargetClass(String id) {
    Class<? extends AbstractTarget> result = idToTargetMap.get(id);
    if (result == null) {
      System.out.println("[TargetRepository] WARNING: Cannot find target for id " + id);
    }

    return result;
  }

  /**
   * Builds a blank object of the same runtime class and copies only the bundle, not any settings.
   * If instantiation fails it prints the stack trace and returns null.
   */
  @SuppressWarnings("unchecked")
  public AbstractTarget getNewTargetInstance(AbstractTarget targetToClone) {
    try {
      Class<? extends AbstractTarget> clazz = (Class<? extends AbstractTarget>) targetToClone.getClass();
      AbstractTarget target = clazz.newInstance();
      target.setBundle(targetToClone.bundle);
      return target;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public AbstractTarget[] getTargetInstances(ResourceBundle bundle) {
    ArrayList<AbstractTarget> result = new ArrayList<AbstractTarget>();
    for (Class<? extends AbstractTarget> targetClass : targetClasses) {
      // A class that fails to instantiate is left out, so the returned array can be shorter than
      // the registry.
      try {
        AbstractTarget target = targetClass.newInstance();
        target.setBundle(bundle);
        result.add(target);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return result.toArray(new AbstractTarget[0]);
  }

}
