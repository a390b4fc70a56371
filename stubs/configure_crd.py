"""Stand-in for the CRD tool configure_crd.py, which cannot be had here.
'password --set PW' sets every StorePassword in the TM home's CRD files that exist (tmcrd.input,
tmcrd.xml, tmsvccrd.xml); other arguments print the usage and exit 2."""
import os
import sys
import xml.etree.ElementTree as ET

TM_HOME = "/opt/jaltatia/tm"

if len(sys.argv) != 4 or sys.argv[1:3] != ["password", "--set"]:
    print("usage: configure_crd.py password --set PASSWORD", file=sys.stderr)
    sys.exit(2)
for name in ("tmcrd.input", "tmcrd.xml", "tmsvccrd.xml"):
    path = os.path.join(TM_HOME, name)
    if os.path.exists(path):
        tree = ET.parse(path)
        for element in tree.iter("StorePassword"):
            element.text = sys.argv[3]
        tree.write(path, encoding="UTF-8", xml_declaration=True)
