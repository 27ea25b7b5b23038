package com.hp.ov.portal.core;

/**
 * Exception that represents a problem in module output.
 *
 *@see    com.hp.ov.portal.core.ModuleManager
 *@see    com.hp.ov.portal.core.ModuleRegistration
 */
class ModuleOutputException extends Exception {
  /**
   * Creates an exception.
   * 
   * @param message  The message to explain the problem.
   */
  ModuleOutputException(String message) {
    // Carries only a message; no cause is attached.
    super(message);
  }
}
