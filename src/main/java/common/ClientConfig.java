package common;

/**
 * The settings a Cast API client is built with, handed through
 * ApiDefinition.ClientBuilder.buildClient to the client. Nothing reads from it yet.
 */
public class ClientConfig {
}
