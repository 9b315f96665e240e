"""Port data: scene animations and layout, ship types, cards, cities, cargo, ports, goods."""
from pack import Writer


def animations():
    # Animation count, total frame bytes, (frame count, offset) per animation, then the frames'
    # layout groups and a second block of the same size.
    w = Writer().byte(1).short(1).byte(1, 0)
    return w.byte(0).byte(0).data


def layout():
    # Tables, groups (five byte columns and a first-entry short each), list entries.
    w = Writer().ubyte(0)
    w.ubyte(1).byte(0).byte(0).byte(0).byte(0).byte(0).short(0)
    return w.ushort(0).data


def ships():
    return b''


def cards():
    return Writer().short(0).data


def cities():
    w = Writer().short(1)
    record = [0] * 31
    return w.byte(*record).data


def cargo():
    return b''


def ports():
    return b''


def catalog():
    return Writer().short(0).short(1).byte(0, 0, 0, 0).data
