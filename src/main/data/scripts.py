"""The game's scripts, the scenes and the discoverable items' tables."""
from pack import Writer


def program(nodes):
    """Node count, node offsets (one more than nodes), then the op, a and b columns; the op
    column has one entry more."""
    w = Writer().ushort(len(nodes))
    offset = 0
    for node in nodes:
        w.short(offset)
        offset += len(node)
    w.short(offset)
    ops = [i[0] for node in nodes for i in node] + [0]
    w.byte(*ops)
    w.byte(*[i[1] for node in nodes for i in node])
    w.byte(*[i[2] for node in nodes for i in node])
    return w.data


def map_loader():
    return program([])


def path_finder():
    return program([])


def events():
    return b''


def scenes():
    # Actors and their portraits, scene count, segment count, per scene its first line and line
    # count, then a speaker and side per segment.
    return Writer().byte(0).byte(0).short(0).data
