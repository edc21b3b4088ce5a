package com.garvozo.factorypmi.application.components.managementpanel;

/**
 * The implementer reports the outcome through the context. A validation error stops the save
 * before it starts.
 */
public interface SavablePanel
{
	interface SaveContext
	{
		/**
		 * There's a validation error - can't save.
		 */
		void validationError(String message);

		/**
		 * Save has started.
		 */
		void saveStarted();
		
		/**
		 * Save is done processing.
		 */
		void saveFinishedSuccessfully();
		
		/**
		 * Save has been aborted due to an error.
		 */
		void saveFinishedWithError(Throwable x);
	}
	
	/**
	 * Do the save with the given context.
	 */
	void save(SaveContext context);
}
