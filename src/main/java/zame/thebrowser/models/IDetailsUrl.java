/*
 * Gives an item's details URL, so callers need not know its concrete type.
 */
package zame.thebrowser.models;

public interface IDetailsUrl {
	String getDetailsUrl();
}
