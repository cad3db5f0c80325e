/*
 * Gives the URL to share for an item, whatever its concrete type.
 */
package zame.thebrowser.models;

public interface IShareUrl {
	String getShareUrl();
}
