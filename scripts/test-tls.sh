#!/usr/bin/env bash
# Writes the stub server's self-signed key and certificate (for the hosts in stubs/hosts) and a PKCS12 trust store
# holding only that certificate:
#   target/tls/server.p12      (alias server, password changeit)        -> loaded by stubs/LocalHttps.kt
#   target/tls/truststore.p12  (alias local-server, password changeit)  -> -Djavax.net.ssl.trustStore (surefire argLine)
set -euo pipefail
OUT=${1:-target/tls}
[ -f "$OUT/truststore.p12" ] && [ -f "$OUT/server.p12" ] && exit 0
rm -rf "$OUT"; mkdir -p "$OUT"
SAN=$(awk '$1 == "127.0.0.1" { printf "dns:%s,", $2 }' "$(dirname "$0")/../stubs/hosts")ip:127.0.0.1
keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=www.streaming.example" \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias local-server -file "$OUT/server.crt" \
  -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass changeit >/dev/null 2>&1
echo "test-tls.sh: wrote $OUT/server.p12 $OUT/truststore.p12"
