/*
 * Gives the URL tied to an item's byline, whatever its concrete type.
 */
package zame.thebrowser.models;

public interface IByLineUrl {
	String getByLineUrl();
}
