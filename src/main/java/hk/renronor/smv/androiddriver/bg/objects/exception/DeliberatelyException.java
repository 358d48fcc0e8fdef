/*
 * Unchecked exception type that adds nothing to RuntimeException, so callers need not declare it.
 */
package hk.renronor.smv.androiddriver.bg.objects.exception;

public class DeliberatelyException extends RuntimeException {
}
