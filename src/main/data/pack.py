"""Writes the game's resources from the readable sources beside this file.

Usage: python3 pack.py OUTDIR

/r      one bin whose frames are the data sections, in the order FrontEnd.loadResources reads
/1 /m /i /b /u   image bins of blank placeholder PNGs
/a<id>  silent sounds: MIDI below 100, WAV 100-199, AMR from 200
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)


class Writer:
    """Big-endian fields, as java.io.DataInputStream reads them."""

    def __init__(self):
        self.data = bytearray()

    def byte(self, *values):
        for v in values:
            self.data += struct.pack('>b', v)
        return self

    def ubyte(self, *values):
        for v in values:
            self.data += struct.pack('>B', v)
        return self

    def short(self, *values):
        for v in values:
            self.data += struct.pack('>h', v)
        return self

    def ushort(self, *values):
        for v in values:
            self.data += struct.pack('>H', v)
        return self

    def int(self, *values):
        for v in values:
            self.data += struct.pack('>i', v)
        return self

    def raw(self, data):
        self.data += data
        return self


def text_lines(lines):
    """TextLines: line count, one length byte a line (in characters), byte length, UTF-8 text."""
    w = Writer().ushort(len(lines))
    for line in lines:
        assert len(line) < 256, line
        w.ubyte(len(line))
    body = ''.join(lines).encode('utf-8')
    return w.int(len(body)).raw(body).data


def read_text(name):
    """One line of a .txt file beside this one is one text line; '#' starts a comment line."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if not l.startswith('#')]


def text_file(name):
    return lambda: text_lines(read_text(name))


def png(width, height, rgba):
    """A blank placeholder: one colour all over."""
    row = b'\0' + bytes(rgba) * width
    body = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', body) + chunk(b'IEND', b''))


def bin_file(frames):
    """A count byte, one int offset a frame, then the frames. Frame i ends where i + 1 begins, so
    the last frame is an empty end marker."""
    frames = list(frames) + [b'']
    w = Writer().ubyte(len(frames))
    offset = 0
    for frame in frames:
        w.int(offset)
        offset += len(frame)
    for frame in frames:
        w.raw(frame)
    return bytes(w.data)


def silent_midi():
    track = b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def silent_wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data'
            + struct.pack('<I', len(samples)) + samples)


def silent_amr():
    return b'#!AMR\n' + b'\x7c' * 10


def main(out):
    import images
    import port
    import scripts
    import sea
    # The order of FrontEnd.loadResources.
    sections = [
        scripts.map_loader,             # script programs (GameScreen.loadMapData)
        text_file('aux.txt'),           # auxTexts
        port.animations,                # scene animations
        port.layout,                    # scene layout (TradePanel.loadLayout)
        port.ships,                     # Fleet.loadShips
        port.cards,                     # cards, 8 bytes each
        port.cities,                    # cities, 31 bytes each
        sea.map_objects,                # TradePanel.loadMonsters
        sea.crew,                       # Fleet.loadCrew
        port.cargo,                     # Fleet.loadCargo
        port.ports,                     # Fleet.loadPorts
        scripts.events,                 # Fleet.loadEvents
        sea.routes,                     # Fleet.loadRoutes, then the pathFinder program
        scripts.scenes,                 # GameScreen.readSceneData
        port.catalog,                   # TradePanel.loadCatalog
        text_file('unused.txt'),        # read and dropped
        text_file('cityNames.txt'),
        text_file('itemDescriptions.txt'),
        text_file('itemNames.txt'),
        text_file('help.txt'),
        text_file('messages.txt'),
        text_file('newsTexts.txt'),
        text_file('characterNames.txt'),
        text_file('actionNames.txt'),
        text_file('goodsNames.txt'),
    ]
    os.makedirs(out, exist_ok=True)
    files = {'r': bin_file(bytes(section()) for section in sections)}
    for key, frames in images.bins().items():
        files[key] = bin_file(frames)
    for i in range(14):
        files['a%d' % i] = silent_midi()
    files['a102'] = silent_wav()
    files['a201'] = silent_amr()
    files['a203'] = silent_amr()
    for name, data in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1])
