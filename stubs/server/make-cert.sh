#!/bin/bash
# Stand-in replacement server for tests and the start command: makes its TLS key and certificate,
# target/server.p12 (PKCS12, password "changeit"), naming every host of stubs/server/hosts, when
# missing. The same file is the JVM trust store of the tests (-Djavax.net.ssl.trustStore).
set -e
cd "$(dirname "$0")/../.."
[ -f target/server.p12 ] && exit 0
mkdir -p target
SAN=$(awk '!/^#/ { for (i = 2; i <= NF; i++) print "dns:" $i }' stubs/server/hosts | paste -sd,)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=roadinfo.example \
	-ext "SAN=$SAN" -storetype PKCS12 -keystore target/server.p12 -storepass changeit -keypass changeit
