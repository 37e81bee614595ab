/*
 * Callback invoked once a provider's closing sequence is finished; CommunicationProvider keeps a
 * list of them.
 */
package eu.quamedex.emusevgui.core.communication;

public interface ClosingSequenceFinishedCallback
{
	void onClosingSequenceFinished();
}
