"""The game's scripts, the scenes and the discoverable items' tables.

Scripts are written here as readable source and assembled for ScriptRunner: a node is a list of
instructions, tuples (NAME, a, b) with a and b 0 when left out, and label strings that GOTO names.
ScriptRunner's comment says what each instruction does.
"""
import os

import port
from pack import HERE, Writer, read_text

OPS = ['END', 'SET', 'ADD', 'IF', 'GOTO', 'WAIT', 'MODE', 'DIALOG', 'TALK', 'SCENE', 'CAPTION',
       'VOYAGE', 'DISCOVER', 'WEATHER', 'CITY']

# Script arrays: Fleet.rumorFlags, commands, extraCommands, the mode 72 menu (array 5, Fleet.mapData,
# holds variables no script needs yet). An entry of one is a byte: array * 16 + index.
RUMOR, COMMAND, EXTRA, MENU = 1, 3, 4, 6


def var(array, index):
    return array * 16 + index


# The discoverable items: (category, icon, merit). Categories are the tabs of mode 54: 0 rare
# birds, 1 strange beasts, 2 treasures, 3 herbs. Icon i is image 103 + i.
ITEMS = [(0, 0, 60), (0, 1, 80), (1, 2, 100), (1, 3, 120),
         (2, 4, 150), (2, 5, 180), (3, 6, 220), (3, 7, 250)]
# How many script variables Fleet.mapData holds (script array 5).
VARIABLES = 8
# The cities with a guild (mode 38), and the items each city's tavern tells of, in order.
GUILDS = (0, 2)
RUMORS = [(0, 2), (1, 4), (3, 7), (5, 6)]
CITIES = 4
# actionNames lines: the first option of the mode 72 menu by item category, then the two that
# leave the item.
TAKE = [0, 0, 1, 2]
LEAVE = 3
# Portraits (image 140 + portrait): the tavern keeper and the market's, as GameScreen uses them.
TAVERN, MARKET = 4, 9
# Portrait of each characterNames line: the hero (mode 50 draws image 140) and his father.
ACTORS = [0, 1]


def read_scenes():
    """newsTexts.txt's "#scene N" marks: per scene its first line, then the speaker and side of
    every line, in the lines' order."""
    starts, counts, speakers = {}, {}, []
    scene = None
    marks = []
    with open(os.path.join(HERE, 'newsTexts.txt'), encoding='utf-8') as f:
        for line in f:
            if line.startswith('#scene'):
                words = line.split()
                scene = int(words[1])
                starts[scene], counts[scene] = len(speakers), 0
                marks = [tuple(int(x) for x in w.split('/')) for w in words[2:]]
            elif not line.startswith('#'):
                speakers.append(marks[counts[scene]] if counts[scene] < len(marks) else (0, 0))
                counts[scene] += 1
    assert len(speakers) == len(read_text('newsTexts.txt')) < 256
    return starts, counts, speakers


STARTS, COUNTS, SPEAKERS = read_scenes()


def line(scene, n=0):
    """The newsTexts line number of line n of a scene."""
    return STARTS[scene] + n


def assemble(source):
    labels, code = {}, []
    for item in source:
        if isinstance(item, str):
            labels[item] = len(code)
        else:
            code.append(item)
    return [(OPS.index(name), *([labels.get(x, x) for x in args] + [0, 0])[:2])
            for name, *args in code]


def program(nodes):
    """Node count, node offsets (one more than nodes), then the op, a and b columns; the op
    column has one entry more."""
    nodes = [assemble(node) for node in nodes]
    w = Writer().ushort(len(nodes))
    offset = 0
    for node in nodes:
        w.short(offset)
        offset += len(node)
    w.short(offset)
    ops = [i[0] for node in nodes for i in node] + [0]
    w.byte(*ops)
    for column in (1, 2):
        w.ubyte(*[i[column] & 255 for node in nodes for i in node])
    return w.data


def city(c):
    """Node 1 + c, by commands[0]: 0 arriving, 1 goods 0 sold, 3 setting sail, 5 the card 1
    building, 6 the tavern's paid news, 7 the shipyard."""
    cmd = var(COMMAND, 0)
    node = [('IF', cmd, 1), ('GOTO', 'sold'),
            ('IF', cmd, 3), ('GOTO', 'sail'),
            ('IF', cmd, 5), ('GOTO', 'guild'),
            ('IF', cmd, 6), ('GOTO', 'news'),
            ('END',),
            'sold', ('TALK', line(10), MARKET), ('END',),
            'sail']
    if c == 1:
        node += [('WEATHER', 1)]    # the sea off Mingzhou is windy
    node += [('END',), 'guild']
    if c in GUILDS:
        node += [('MODE', 38), ('END',)]
    else:
        node += [('DIALOG', line(8), line(8, 1)), ('END',)]
    node += ['news']
    for item in RUMORS[c]:
        node += [('IF', var(RUMOR, item), 0), ('GOTO', 'tell %d' % item)]
    node += [('TALK', line(9), TAVERN), ('END',)]
    for item in RUMORS[c]:
        node += ['tell %d' % item, ('SET', var(RUMOR, item), 1), ('TALK', line(28 + item), TAVERN),
                 ('END',)]
    return node


def found(item):
    """Node 28 + item: the mode 72 menu; option 0 takes the item, the others leave it. The first
    find adds log entry 1."""
    return [('VOYAGE', TAKE[ITEMS[item][0]], LEAVE), ('WAIT',),
            ('IF', var(MENU, 0), 0), ('GOTO', 'take'),
            ('MODE', 16), ('END',),
            'take', ('DISCOVER', item),
            ('IF', var(EXTRA, 3), 1), ('SET', var(EXTRA, 3), 2), ('END',)]


def promotion():
    """Node 55: the caption of the new rank, commands[0], and one more log entry."""
    node = []
    for rank in range(1, 8):
        node += [('IF', var(COMMAND, 0), rank), ('GOTO', 'rank %d' % rank)]
    node += [('END',)]
    for rank in range(1, 8):
        node += ['rank %d' % rank, ('ADD', var(EXTRA, 3), 1), ('CAPTION', rank), ('END',)]
    return node


def map_loader():
    nodes = [[] for _ in range(56)]
    for c in range(CITIES):
        nodes[1 + c] = city(c)
    for item in range(len(ITEMS)):
        nodes[28 + item] = found(item)
    nodes[55] = promotion()
    return program(nodes)


def path_finder():
    """Node 2, the new game: the first log entry, the home port, the opening scene."""
    new_game = [('SET', var(EXTRA, 3), 1), ('CITY', 0), ('SCENE', 0, port.CITY_SCENES[0]),
                ('END',)]
    return program([[], [], new_game])


def events():
    # Fleet.loadEvents: item count, categories, icons, merits, the mapData size.
    w = Writer().byte(len(ITEMS))
    w.byte(*[i[0] for i in ITEMS]).byte(*[i[1] for i in ITEMS]).short(*[i[2] for i in ITEMS])
    return w.byte(VARIABLES).data


def scenes():
    # GameScreen.readSceneData: actors and their portraits, scene count, segment (line) count,
    # per scene its first line and line count, then a speaker and side per line.
    count = max(STARTS) + 1
    w = Writer().byte(len(ACTORS)).byte(*ACTORS).byte(count).short(len(SPEAKERS))
    w.ubyte(*[STARTS.get(s, 0) for s in range(count)])
    w.byte(*[COUNTS.get(s, 0) for s in range(count)])
    for speaker, side in SPEAKERS:
        w.byte(speaker, side)
    return w.data
