// Stand-in for the vendor's modified XMPP client library: the registry of IQ providers and
// extension providers by element name and namespace, read when incoming stanzas are parsed.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {
	private static final ProviderManager instance = new ProviderManager();

	private final Map<String, IQProvider> iqProviders = new ConcurrentHashMap<String, IQProvider>();
	private final Map<String, PacketExtensionProvider> extensionProviders = new ConcurrentHashMap<String, PacketExtensionProvider>();

	private ProviderManager() {
		// This stub registers only the delay provider; Smack also loads the providers listed in
		// smack.providers files.
		addExtensionProvider("delay", "urn:xmpp:delay", org.jivesoftware.smackx.packet.DelayInformation.PROVIDER);
	}

	/** The shared instance. */
	public static ProviderManager getInstance() {
		return instance;
	}

	/** Registers the provider for iq children with this element name and namespace. */
	public void addIQProvider(String elementName, String namespace, IQProvider provider) {
		iqProviders.put(key(elementName, namespace), provider);
	}

	/** Registers the provider for extensions with this element name and namespace. */
	public void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider provider) {
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public IQProvider getIQProvider(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	public PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}

	private static String key(String elementName, String namespace) {
		return "<" + elementName + "/><" + namespace + "/>";
	}
}
