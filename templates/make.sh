#!/bin/sh
# Makes the template APKs template1, picture.tpl, wallpaper.tpl, their resources.arsc and binary manifest
# copies, two placeholder songs and, if missing ("./make.sh newkey" remakes it), the test signing key in
# ../src/main/assets. Needs aapt, android-framework-res, imagemagick, ffmpeg, openssl and python3.
set -e
cd "$(dirname "$0")"
out=../src/main/assets
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p $out
cp -r gift picture wallpaper $tmp/

img() { mkdir -p "$(dirname "$1")"; /usr/bin/convert -size $2 xc:"$3" -strip "$1"; }
tone() { mkdir -p "$(dirname "$1")"; ffmpeg -v error -f lavfi -i sine=f=$2:d=0.5 -ac 1 -ar 22050 -b:a 32k \
	-map_metadata -1 -fflags +bitexact -flags +bitexact -y "$1"; }

# aapt names density folders drawable-nodpi-v4 etc.; fix.py drops the -v4 from the zip entry names
# and from the paths in the resources.arsc string pool (rebuilt with new lengths, offsets and sizes),
# then writes the APK, its resources.arsc and manifest, and prints where the label's characters start.
cat > $tmp/fix.py <<'EOF'
import struct, sys, zipfile
src, apk, arsc, manifest = sys.argv[1:5]

def fix_arsc(d):
	typ, hsize, size, n, nstyles, flags, start = struct.unpack_from('<HHIIIII', d, 12)
	assert flags & 0x100 and nstyles == 0, 'want a UTF-8 pool without styles'
	def length(p):
		return ((d[p] & 0x7f) << 8 | d[p + 1], p + 2) if d[p] & 0x80 else (d[p], p + 1)
	def enc(k):
		return bytes([k]) if k < 0x80 else bytes([0x80 | k >> 8, k & 0xff])
	data, offs = b'', []
	for i in range(n):
		p = length(12 + start + struct.unpack_from('<I', d, 40 + 4 * i)[0])[1]
		k, p = length(p)
		s = d[p:p + k].decode('utf-8').replace('-v4/', '/')
		b = s.encode('utf-8')
		offs.append(len(data))
		data += enc(len(s.encode('utf-16-le')) // 2) + enc(len(b)) + b + b'\0'
	data += b'\0' * (-len(data) % 4)
	pool = struct.pack('<HHIIIIII', 1, 28, 28 + 4 * n + len(data), n, 0, flags, 28 + 4 * n, 0)
	pool += struct.pack('<%dI' % n, *offs) + data
	rest = d[12 + size:]
	return struct.pack('<HHII', 2, 12, 12 + len(pool) + len(rest), struct.unpack_from('<I', d, 8)[0]) + pool + rest

zin = zipfile.ZipFile(src)
with zipfile.ZipFile(apk, 'w') as z:
	for e in zin.infolist():
		data = zin.read(e)
		if e.filename == 'resources.arsc':
			data = fix_arsc(data)
			open(arsc, 'wb').write(data)
		elif e.filename == 'AndroidManifest.xml':
			open(manifest, 'wb').write(data)
		z.writestr(zipfile.ZipInfo(e.filename.replace('-v4/', '/'), e.date_time), data, e.compress_type)
print(open(arsc, 'rb').read().find(b'X' * 64))
EOF

# pkg DIR APK ARSC MANIFEST [OFFSET]: builds DIR into the outputs; fails if the label is not at OFFSET.
pkg() {
	v=$tmp/$1/res/values/strings.xml
	n=$(grep -o 'PAD_[0-9][0-9]*' $v | cut -c5-) || true
	[ -z "$n" ] || sed -i "s/PAD_$n/$(printf "%${n}s" | tr ' ' .)/" $v
	mkdir -p $tmp/$1/assets
	aapt package -f -M $tmp/$1/AndroidManifest.xml -S $tmp/$1/res -A $tmp/$1/assets \
		-I /usr/share/android-framework-res/framework-res.apk -F $tmp/$1.apk
	at=$(python3 $tmp/fix.py $tmp/$1.apk $out/$2 $out/$3 $out/$4)
	echo "$2: label characters at byte $at"
	[ -z "$5" ] || [ "$at" = "$5" ] || { echo "$2: label must be at byte $5" >&2; exit 1; }
}

d=$tmp/gift
img $d/res/drawable-nodpi/ic_launcher.png 48x48 '#e0457b'
img $d/res/drawable-nodpi/gift_bg2.jpg 90x160 '#1d3f73'
img $d/res/drawable-nodpi/gift_pic1.jpg 64x64 '#d03030'
img $d/res/drawable-nodpi/gift_pic2.jpg 64x64 '#30a050'
img $d/res/drawable-nodpi/gift_pic3.jpg 64x64 '#e0a020'
tone $d/res/raw/birthday.mp3 523
mkdir -p $d/assets
printf 'Happy Birthday!' > $d/assets/greeting
printf '1' > $d/assets/control
pkg gift template1 resources.arsc AndroidManifest.1 929

d=$tmp/picture
img $d/res/drawable-hdpi/ic_launcher.png 72x72 '#2e8b57'
img $d/assets/bg.jpg 90x160 '#505a64'
printf '__XYZCOVER:\nbg.jpg\n' > $d/assets/overall.txt
printf 'Columns=3\nHeight=120' > $d/assets/grid.txt
pkg picture picture.tpl picture.res AndroidManifest.2 23138

d=$tmp/wallpaper
img $d/res/drawable-nodpi/ic_launcher.png 48x48 '#f0b030'
img $d/res/drawable-nodpi/wallpaper.jpg 90x160 '#3a6ea5'
pkg wallpaper wallpaper.tpl wallpaper.res AndroidManifest.3 929

tone $out/Jingle_Bells.mp3 659
tone $out/Happy_New_Year.m4a 784

if [ "$1" = newkey ] || [ ! -f $out/testkey.pk8 ]; then
	openssl genpkey -quiet -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $tmp/key.pem
	openssl pkcs8 -topk8 -nocrypt -in $tmp/key.pem -outform DER -out $out/testkey.pk8
	openssl req -new -x509 -key $tmp/key.pem -sha256 -days 10000 -subj /CN=testkey -out $out/testkey.x509.pem
fi
