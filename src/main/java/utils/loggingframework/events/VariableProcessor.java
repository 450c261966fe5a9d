package utils.loggingframework.events;

import java.util.ArrayList;

/**
 * Supplies variables for fields of one type. Events find it by exact class match in
 * EventRepository.
 */
public abstract class VariableProcessor<T> {

	/**
	 * Override this to signify what class this can process
	 * 
	 * @return the class that this can process
	 */
	public abstract Class<T> whichClassCanProcess();

	/**
	 * Override this to return the value of the named variable for the passed object,
	 * which is of the class returned by {@link #whichClassCanProcess()}
	 * 
	 * @param variableObject
	 *            the object to get the value for
	 * @param variableName
	 *            the variable name, or property to get
	 * @return the value of the variable
	 */
	public abstract Object getValue(T variableObject, String variableName);

	/**
	 * Override is optional
	 * Determines if this processor can process the given variable for the
	 * given object.
	 * 
	 * @param variableName
	 * @return
	 */

	public boolean canProcess(T variableObject, String variableName) {
		// The default builds the full variable list just to test one name. It skips null entries,
		// ignores case, and does not consider aliases.
		ArrayList<LogEvent.LogEventVariable> variables = new ArrayList();
		appendVariables(variableObject, variables);
		for (LogEvent.LogEventVariable variable : variables) {
			if (variable != null) {
				if (variable.getId().equalsIgnoreCase(variableName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Add appropriate log event variables to the passed as this object is examined and variables are collected
	 * 
	 * @param variableObject The object to retrieve the values for
	 * @param variables  The variables to add any appropriate log event variables to
	 */
	public abstract void appendVariables(T variableObject, ArrayList<LogEvent.LogEventVariable> variables);

}
