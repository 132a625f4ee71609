#!/bin/sh
# Makes the stand-ins for the UIDAI auth certificates the app packs as assets (stubs/assets/*.cer,
# DER X.509, RSA 2048, 30 years) and keeps the prod one's private key here (PKCS#8 DER, *.p8),
# outside the packed assets, for the test that decrypts what the app encrypts. Run once; the results are kept.
cd "$(dirname "$0")"
for name in prod preprod latest_prod stage; do
  openssl req -x509 -newkey rsa:2048 -nodes -keyout key.pem -days 10950 -outform DER \
    -subj "/O=Stand-in/CN=UIDAI auth $name stand-in" -out ../assets/uidai_auth_$name.cer 2>/dev/null
  [ $name = prod ] && openssl pkcs8 -topk8 -nocrypt -in key.pem -outform DER -out uidai_auth_$name.p8
  rm key.pem
done
