#!/bin/sh
# Remakes stubs/truststore.jks (password changeit): a self-signed certificate whose names (SAN)
# are the host names of stubs/hosts. The backend stand-in uses it as its https key store, and the
# JVM trusts it (-Djavax.net.ssl.trustStore=stubs/truststore.jks
# -Djavax.net.ssl.trustStorePassword=changeit). The certificate is in the file twice: with its
# key (alias "stub-server") and as a trusted certificate (alias "stub-ca").
set -e
cd "$(dirname "$0")"
SAN=$(awk '!/^#/ && NF >= 2 && $2 != "localhost" { printf "%sdns:%s", sep, $2; sep = "," }' hosts)
rm -f truststore.jks stub-ca.crt
keytool -genkeypair -noprompt -alias stub-server -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=api.example, OU=Stand-in, O=Stub Server" -ext "SAN=$SAN" \
    -keystore truststore.jks -storetype JKS -storepass changeit -keypass changeit
keytool -exportcert -alias stub-server -keystore truststore.jks -storepass changeit -file stub-ca.crt
keytool -importcert -noprompt -alias stub-ca -file stub-ca.crt -keystore truststore.jks -storepass changeit
rm -f stub-ca.crt
keytool -list -keystore truststore.jks -storepass changeit
