/*
 * Checked exception that carries only a message text, with no cause attached.
 */
package jp.co.dradeza.SafeConfirmation;

//Definition
public class SafeConfirmationException extends Exception 
{
    //Serial Version
    private static final long serialVersionUID = 1L;

    //execution result
    public SafeConfirmationException(String message)
    {
        super(message);
    }
}
