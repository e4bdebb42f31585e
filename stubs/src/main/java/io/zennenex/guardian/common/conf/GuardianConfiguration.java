/*
 * Stand-in for the Guardian client library's configuration (Guardian is the vendor's sign-in and
 * authorization service, which cannot be had). addResource reads a Java properties XML file
 * (java.util.Properties#loadFromXML): "guardian.component" names this service's component,
 * "user.NAME" holds NAME's password and "grant.NAME" lists NAME's permissions as comma-separated
 * PATH:ACTION pairs, the path elements joined by "/", e.g. "INDEX/logs:ALL,GLOBAL:ADMIN".
 */
package io.zennenex.guardian.common.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class GuardianConfiguration {

    private final Properties properties = new Properties();
    private Path resource;

    public void addResource(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read Guardian configuration [" + path + "]", e);
        }
        resource = path.toAbsolutePath().normalize();
    }

    public Properties getProperties() {
        return properties;
    }

    public Path getResource() {
        return resource;
    }
}
