/*
 * Screen-switching callbacks that the network settings fragment requires from its host activity
 * when it attaches.
 */
package tv.zalvetra.console.ui;

public interface NetworkSetupInterface extends OuyaActivityInterface
{
	public void switchToConnectionTestScreen();
	public void switchToWifiScreen(boolean b);
	public void switchToNetworkScreen(boolean b);
	public void failedToConnect();
}
